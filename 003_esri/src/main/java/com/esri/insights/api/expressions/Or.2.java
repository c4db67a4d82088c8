/*
 * Shared base for the two or-node kinds. It holds its own copy of the child list and offers a
 * check that every child is a predicate.
 */
package com.esri.insights.api.expressions;

import com.google.common.collect.Lists;

import java.util.List;

public abstract class Or implements Expression.Predicate {
	protected final List<Expression> children;

	public Or(final List<Expression> children) {
		// Copying means later changes to the caller's list do not alter this node.
		this.children = Lists.newArrayList(children);
	}

	/**
	 * An empty child list passes, because the loop finds no non-predicate.
	 */
	protected static boolean isValid(Or or) {
		for (Expression child : or.getChildren()) {
			if (!child.isPredicate()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void accept(ExpressionVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public List<Expression> getChildren() {
		// Returns a fresh copy, so callers cannot change the node's children.
		return Lists.newArrayList(children);
	}
}
