/*
 * Adds a number to a field. Merged with an earlier change, it yields a set or a larger increment.
 * Applied locally, it adds to the old value, and add keeps the sum's number type.
 */
package com.dalvomex;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds an amount to a number field on the server. Sent as {"__op":"Increment","amount":n}.
 */
class IncrementOperation implements FieldOperation {
    private final Number amount;

    IncrementOperation(Number amount) {
        this.amount = amount;
    }

    @Override
    public Object encode(MLObjectEncodingStrategy encoder) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("__op", "Increment");
        json.put("amount", amount);
        return json;
    }

    @Override
    public FieldOperation mergeWithPrevious(FieldOperation previous) {
        // With nothing pending, this increment is sent as is.
        if (previous == null) {
            return this;
        }
        // After a delete the field starts empty, so the result matches apply on null: the field
        // becomes the amount.
        if (previous instanceof DeleteOperation) {
            return new SetOperation(amount);
        }
        // A pending set of 5 followed by an increment of 3 becomes a set of 8. A set of a
        // non-number cannot be incremented.
        if (previous instanceof SetOperation) {
            Object oldValue = previous.get();
            if (oldValue instanceof Number) {
                return new SetOperation(add((Number) oldValue, amount));
            }
            throw new IllegalArgumentException("You cannot increment a non-number.");
        }
        if (previous instanceof IncrementOperation) {
            // Two increments fold into one: 2 then 3 gives an increment of 5.
            return new IncrementOperation(add((Number) previous.get(), amount));
        }
        throw new IllegalArgumentException("Operation is invalid after previous operation.");
    }

    @Override
    public Object apply(Object oldValue, MLObject parent, String key) {
        // A missing value counts as zero, so the result is the amount itself.
        if (oldValue == null) {
            return amount;
        }
        if (oldValue instanceof Number) {
            return add((Number) oldValue, amount);
        }
        throw new IllegalArgumentException("You cannot increment a non-number.");
    }

    @Override
    public Object get() {
        return amount;
    }

    /**
     * Whole numbers stay whole (Long when either is a Long, else Integer); anything else is added
     * as a double.
     */
    static Number add(Number first, Number second) {
        if (isWhole(first) && isWhole(second)) {
            if (first instanceof Long || second instanceof Long) {
                return first.longValue() + second.longValue();
            }
            // Ints are summed in long so overflow is caught. Integer.MAX_VALUE + 1 gives
            // 2147483648, which lies outside int range and is returned as a Long.
            long sum = (long) first.intValue() + second.intValue();
            if (sum > Integer.MAX_VALUE || sum < Integer.MIN_VALUE) {
                return sum;
            }
            return (int) sum;
        }
        // Float, Double, BigDecimal and any other Number land here: 2 + 1.5 gives 3.5.
        return first.doubleValue() + second.doubleValue();
    }

    private static boolean isWhole(Number number) {
        return number instanceof Integer || number instanceof Long || number instanceof Short
                || number instanceof Byte;
    }
}
