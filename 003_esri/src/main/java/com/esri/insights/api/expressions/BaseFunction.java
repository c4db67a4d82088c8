/*
 * Base for function nodes that keeps the non-null arguments as children and by default names
 * itself after its class.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.utils.ListUtils;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public abstract class BaseFunction implements Function {

  protected final List<Expression> children;

  protected BaseFunction(Expression... arguments) {
    this.children = Lists.newArrayList(arguments);
    // Every null argument is dropped, so the arguments (a, null, b) leave two children, [a, b].
    children.removeAll(Collections.singleton(null));
  }

  @Override
  public List<Expression> getChildren() {
    return ListUtils.newList(children);
  }

  @Override
  public String toString() {
    return "Function{"
        + "name=" + getName()
        + ", children=" + children
        + '}';
  }

  @Override
  public String getName() {
    // A class named Abs gives "abs"; the English locale keeps the result the same whatever the
    // default locale is.
    return getClass().getSimpleName().toLowerCase(Locale.ENGLISH);
  }
}
