// Stand-in for the Mapbox Maps SDK style expressions (com.mapbox.mapboxsdk.style.expressions.Expression):
// the operators the app uses, evaluated here against a feature's properties.
package com.mapbox.mapboxsdk.style.expressions;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;

import java.util.Arrays;

/**
 * Builds a small operator tree and, unlike the SDK, evaluates it in Java against a feature's
 * properties, with numbers as Double and non-primitive values read as null.
 */
public class Expression {
    private final String operator;
    private final Object[] arguments;

    private Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression literal(Number number) {
        return new Expression("literal", number);
    }

    public static Expression get(String key) {
        return new Expression("get", key);
    }

    public static Expression has(String key) {
        return new Expression("has", key);
    }

    public static Expression toNumber(Expression input) {
        return new Expression("to-number", input);
    }

    public static Expression toString(Expression input) {
        return new Expression("to-string", input);
    }

    public static Expression all(Expression... inputs) {
        return new Expression("all", (Object[]) inputs);
    }

    public static Expression gte(Expression left, Expression right) {
        return new Expression(">=", left, right);
    }

    public static Expression lt(Expression left, Expression right) {
        return new Expression("<", left, right);
    }

    /** Evaluates this expression for a feature: a String, Double, Boolean or null. */
    public Object evaluate(Feature feature) {
        JsonObject properties = feature.properties();
        switch (operator) {
            case "literal":
                return arguments[0] instanceof Number ? ((Number) arguments[0]).doubleValue() : arguments[0];
            case "get":
                return properties == null ? null : value(properties.get((String) arguments[0]));
            case "has":
                return properties != null && properties.has((String) arguments[0]);
            case "to-number": {
                Object v = arg(0, feature);
                if (v instanceof Double) return v;
                if (v instanceof Boolean) return (Boolean) v ? 1.0 : 0.0;
                try {
                    return v == null ? 0.0 : Double.parseDouble(v.toString());
                } catch (NumberFormatException e) {
                    // An unparsable string gives NaN here, where the style spec reports an
                    // evaluation error.
                    return Double.NaN;
                }
            }
            case "to-string": {
                Object v = arg(0, feature);
                if (v == null) return "";
                if (v instanceof Double && ((Double) v) == Math.rint((Double) v)) {
                    return String.valueOf(((Double) v).longValue());
                }
                return v.toString();
            }
            case "all":
                for (int i = 0; i < arguments.length; i++) {
                    if (!Boolean.TRUE.equals(arg(i, feature))) return false;
                }
                return true;
            case ">=":
            case "<": {
                Object l = arg(0, feature);
                Object r = arg(1, feature);
                // Only numbers compare here, so two strings give false, while the style spec
                // compares them.
                if (!(l instanceof Double) || !(r instanceof Double)) return false;
                int c = Double.compare((Double) l, (Double) r);
                return operator.equals(">=") ? c >= 0 : c < 0;
            }
            default:
                throw new IllegalStateException("Unknown expression operator " + operator);
        }
    }

    private Object arg(int index, Feature feature) {
        return ((Expression) arguments[index]).evaluate(feature);
    }

    private static Object value(JsonElement element) {
        if (element == null || !element.isJsonPrimitive()) return null;
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isNumber()) return primitive.getAsDouble();
        if (primitive.isBoolean()) return primitive.getAsBoolean();
        return primitive.getAsString();
    }

    @Override
    public String toString() {
        // Arguments print unquoted through Arrays.toString, unlike the SDK's JSON-style output.
        return "[\"" + operator + "\", " + Arrays.toString(arguments) + "]";
    }
}
