package com.esri.insights.api.utils;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.text.StringSubstitutor;

/**
 * Text with ${name} placeholders, filled with the values put under those names. The template is
 * mutable: put replaces the value of a name and build renders with the values put so far, so a
 * shared template keeps its values between uses.
 *
 * <p>Rendering is done by commons-text's StringSubstitutor: a placeholder with no value (or a null
 * value) stays in the text as it is; a value that itself holds ${name} placeholders is filled in
 * turn; "$${name}" is an escape that renders as the literal "${name}".
 */
public class StringTemplate {

  private final String template;
  private final Map<String, Object> values = new LinkedHashMap<>();

  @JsonCreator
  public StringTemplate(String template) {
    this.template = template;
  }

  public static StringTemplate format(String template) {
    return new StringTemplate(template);
  }

  /**
   * The value is rendered through its toString.
   */
  public StringTemplate put(String name, Object value) {
    values.put(name, value);
    return this;
  }

  public String build() {
    return new StringSubstitutor(values).replace(template);
  }

  /**
   * The names of the placeholders the template text holds, in order of first appearance.
   */
  public Set<String> findPlaceholders() {
    final Set<String> placeholders = new LinkedHashSet<>();
    new StringSubstitutor(name -> {
      placeholders.add(name);
      return null;
    }).replace(template);
    return placeholders;
  }

  /**
   * The rendered text, as build returns it.
   */
  @Override
  public String toString() {
    return build();
  }
}
