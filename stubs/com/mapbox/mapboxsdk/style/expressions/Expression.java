// Stand-in for the Mapbox Maps SDK's style Expression: builds the data expressions the app's
// layers use (get, has, literal, to-number, to-string, concat, all, >=, <) and evaluates them
// against a feature's properties, as the stand-in map does for layer filters and property values.
package com.mapbox.mapboxsdk.style.expressions;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;

public class Expression {
  private final String operator;
  private final Expression[] arguments;
  private final Object value;

  private Expression(String operator, Object value, Expression... arguments) {
    this.operator = operator;
    this.value = value;
    this.arguments = arguments;
  }

  public static Expression literal(Number number) {
    return new Expression("literal", number);
  }

  public static Expression literal(String string) {
    return new Expression("literal", string);
  }

  public static Expression get(String key) {
    return new Expression("get", null, literal(key));
  }

  public static Expression has(String key) {
    return new Expression("has", null, literal(key));
  }

  public static Expression toNumber(Expression input) {
    return new Expression("to-number", null, input);
  }

  public static Expression toString(Expression input) {
    return new Expression("to-string", null, input);
  }

  public static Expression concat(Expression... input) {
    return new Expression("concat", null, input);
  }

  public static Expression all(Expression... input) {
    return new Expression("all", null, input);
  }

  public static Expression gte(Expression left, Expression right) {
    return new Expression(">=", null, left, right);
  }

  public static Expression lt(Expression left, Expression right) {
    return new Expression("<", null, left, right);
  }

  /** The value of this expression for the feature: a Double, String, Boolean or null. */
  public Object evaluate(Feature feature) {
    // The SDK's Expression has no evaluate method and leaves evaluation to the native renderer;
    // this stub walks the tree in Java.
    switch (operator) {
      case "literal":
        return value instanceof Number ? ((Number) value).doubleValue() : value;
      case "get":
        return property(feature, (String) arguments[0].value);
      case "has":
        return feature.hasProperty((String) arguments[0].value);
      case "to-number":
        return number(arguments[0].evaluate(feature));
      case "to-string":
        return text(arguments[0].evaluate(feature));
      case "concat":
        StringBuilder joined = new StringBuilder();
        for (Expression argument : arguments) {
          joined.append(text(argument.evaluate(feature)));
        }
        return joined.toString();
      case "all":
        for (Expression argument : arguments) {
          if (!Boolean.TRUE.equals(argument.evaluate(feature))) {
            return false;
          }
        }
        return true;
      case ">=":
        return compare(feature) >= 0;
      case "<":
        return compare(feature) < 0;
      default:
        throw new IllegalStateException("Unknown expression operator " + operator);
    }
  }

  /** Numbers compare as numbers and everything else as text. */
  private int compare(Feature feature) {
    Object left = arguments[0].evaluate(feature);
    Object right = arguments[1].evaluate(feature);
    if (left instanceof Double && right instanceof Double) {
      return Double.compare((Double) left, (Double) right);
    }
    // Mixed types fall back to comparing text here; the style spec makes comparing a number with a
    // string an evaluation error.
    return text(left).compareTo(text(right));
  }

  private static Object property(Feature feature, String key) {
    JsonElement element = feature.getProperty(key);
    if (element == null || !element.isJsonPrimitive()) {
      // An object or array property gives null here, whereas the style spec's get returns it.
      return null;
    }
    JsonPrimitive primitive = element.getAsJsonPrimitive();
    if (primitive.isNumber()) {
      return primitive.getAsDouble();
    }
    return primitive.isBoolean() ? (Object) primitive.getAsBoolean() : primitive.getAsString();
  }

  private static Double number(Object value) {
    if (value instanceof Double) {
      return (Double) value;
    }
    if (value instanceof Boolean) {
      return (Boolean) value ? 1.0 : 0.0;
    }
    try {
      return value == null ? 0.0 : Double.parseDouble((String) value);
    } catch (NumberFormatException e) {
      // A string that does not parse gives 0 here; the style spec makes that an evaluation error.
      return 0.0;
    }
  }

  private static String text(Object value) {
    if (value == null) {
      return "";
    }
    if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
      return String.valueOf(((Double) value).longValue());
    }
    return value.toString();
  }

  @Override
  public String toString() {
    StringBuilder built = new StringBuilder("[\"").append(operator).append('"');
    if (value != null) {
      built.append(", ").append(value instanceof String ? "\"" + value + "\"" : value);
    }
    for (Expression argument : arguments) {
      built.append(", ").append(argument);
    }
    return built.append(']').toString();
  }
}
