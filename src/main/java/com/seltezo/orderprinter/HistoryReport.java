/*
 * Immutable sales history report parsed from JSON: scope and period data, time range, totals,
 * per-category product breakdowns, extras and without lines. fromJson reads every field with a
 * default, skips array items that are not objects, and calls the full constructor. The shorter
 * constructors fill rounding and pending-adjustment fields with false or zero. Text is trimmed
 * with null becoming "", lists are copied into unmodifiable lists, and a scope that
 * HistoryText.knownScope rejects becomes "", which makes scoped() false.
 */
package com.seltezo.orderprinter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class HistoryReport {
    /**
     * One category line with its own quantity and total as given in the JSON, plus its product
     * lines; a null product list becomes empty.
     */
    static final class Category {
        final long categoryId;
        final String name;
        final int quantity;
        final double total;
        final List<Product> products;

        Category(long categoryId, String name, int quantity, double total, List<Product> products) {
            this.categoryId = categoryId;
            this.name = clean(name);
            this.quantity = quantity;
            this.total = total;
            this.products = products == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(products));
        }
    }

    static final class Product {
        final long productId;
        final String name;
        final int quantity;
        final double total;

        Product(long productId, String name, int quantity, double total) {
            this.productId = productId;
            this.name = clean(name);
            this.quantity = quantity;
            this.total = total;
        }
    }

    /**
     * An extra with its quantity and total, name trimmed.
     */
    static final class Extra {
        final String name;
        final int quantity;
        final double total;

        Extra(String name, int quantity, double total) {
            this.name = clean(name);
            this.quantity = quantity;
            this.total = total;
        }
    }

    /**
     * A "without" line: the product it belongs to, the removed item and how often.
     */
    static final class Without {
        final String productName;
        final String name;
        final int quantity;

        Without(String productName, String name, int quantity) {
            this.productName = clean(productName);
            this.name = clean(name);
            this.quantity = quantity;
        }
    }

    final String scope;
    final int periodNumber;
    final String calendarDate;
    final String timezone;
    final long rangeStart;
    final long rangeEnd;
    final long generatedAt;
    final long firstOrderAt;
    final long startedAt;
    final boolean includesCurrent;
    final int archivedPeriodCount;
    final int orderCount;
    final int itemQuantity;
    final double total;
    final boolean roundingAdjusted;
    final double roundingAdjustment;
    final int pendingAdjustmentCount;
    final double pendingAdjustmentTotal;
    final boolean empty;
    final List<Category> categories;
    final List<Extra> extras;
    final List<Without> withouts;

    HistoryReport(
        String scope, int periodNumber, String calendarDate, String timezone,
        long rangeStart, long rangeEnd, long generatedAt, long firstOrderAt,
        long startedAt, boolean includesCurrent, int archivedPeriodCount,
        int orderCount, int itemQuantity, double total, boolean empty,
        List<Category> categories, List<Extra> extras, List<Without> withouts
    ) {
        // For callers without rounding data: no adjustment and no pending adjustments.
        this(scope, periodNumber, calendarDate, timezone, rangeStart, rangeEnd,
            generatedAt, firstOrderAt, startedAt, includesCurrent, archivedPeriodCount,
            orderCount, itemQuantity, total, empty, categories, extras, withouts, false, 0);
    }

    HistoryReport(
        String scope, int periodNumber, String calendarDate, String timezone,
        long rangeStart, long rangeEnd, long generatedAt, long firstOrderAt,
        long startedAt, boolean includesCurrent, int archivedPeriodCount,
        int orderCount, int itemQuantity, double total, boolean empty,
        List<Category> categories, List<Extra> extras, List<Without> withouts,
        boolean roundingAdjusted, double roundingAdjustment
    ) {
        // For callers without pending-adjustment data: count and total are zero.
        this(scope, periodNumber, calendarDate, timezone, rangeStart, rangeEnd,
            generatedAt, firstOrderAt, startedAt, includesCurrent, archivedPeriodCount,
            orderCount, itemQuantity, total, empty, categories, extras, withouts,
            roundingAdjusted, roundingAdjustment, 0, 0);
    }

    HistoryReport(
        String scope, int periodNumber, String calendarDate, String timezone,
        long rangeStart, long rangeEnd, long generatedAt, long firstOrderAt,
        long startedAt, boolean includesCurrent, int archivedPeriodCount,
        int orderCount, int itemQuantity, double total, boolean empty,
        List<Category> categories, List<Extra> extras, List<Without> withouts,
        boolean roundingAdjusted, double roundingAdjustment,
        int pendingAdjustmentCount, double pendingAdjustmentTotal
    ) {
        this.roundingAdjusted = roundingAdjusted;
        // The amount is kept only when the flag is set, so a stray value with the flag off reads
        // as 0.
        this.roundingAdjustment = roundingAdjusted ? roundingAdjustment : 0;
        // A negative count clamps to 0, and the total is zeroed unless the count is positive.
        // Example: count -2 with total 5.0 becomes count 0, total 0.
        this.pendingAdjustmentCount = Math.max(0, pendingAdjustmentCount);
        this.pendingAdjustmentTotal = pendingAdjustmentCount > 0 ? pendingAdjustmentTotal : 0;
        String cleanScope = clean(scope);
        this.scope = HistoryText.knownScope(cleanScope) ? cleanScope : "";
        this.periodNumber = periodNumber;
        this.calendarDate = clean(calendarDate);
        this.timezone = clean(timezone);
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.generatedAt = generatedAt;
        this.firstOrderAt = firstOrderAt;
        this.startedAt = startedAt;
        this.includesCurrent = includesCurrent;
        this.archivedPeriodCount = archivedPeriodCount;
        this.orderCount = orderCount;
        this.itemQuantity = itemQuantity;
        this.total = total;
        this.empty = empty;
        this.categories = immutable(categories);
        this.extras = immutable(extras);
        this.withouts = immutable(withouts);
    }

    boolean scoped() { return !scope.isEmpty(); }

    /**
     * A null argument is read as an empty object, which gives a report with zeros, empty lists and
     * empty=true.
     */
    static HistoryReport fromJson(JSONObject json) {
        JSONObject object = json == null ? new JSONObject() : json;
        List<Category> categories = new ArrayList<>();
        JSONArray categoryItems = object.optJSONArray("categories");
        if (categoryItems != null) {
            for (int i = 0; i < categoryItems.length(); i++) {
                JSONObject item = categoryItems.optJSONObject(i);
                if (item == null) continue;
                List<Product> products = new ArrayList<>();
                JSONArray productItems = item.optJSONArray("products");
                if (productItems != null) {
                    for (int j = 0; j < productItems.length(); j++) {
                        JSONObject product = productItems.optJSONObject(j);
                        if (product == null) continue;
                        // A missing product_id becomes -1, while a missing category_id below
                        // becomes 0.
                        products.add(new Product(product.optLong("product_id", -1),
                            text(product, "name"), product.optInt("quantity", 0),
                            product.optDouble("total", 0)));
                    }
                }
                categories.add(new Category(item.optLong("category_id", 0), text(item, "name"),
                    item.optInt("quantity", 0), item.optDouble("total", 0), products));
            }
        }

        List<Extra> extras = new ArrayList<>();
        JSONArray extraItems = object.optJSONArray("extras");
        if (extraItems != null) {
            for (int i = 0; i < extraItems.length(); i++) {
                JSONObject item = extraItems.optJSONObject(i);
                if (item != null) extras.add(new Extra(text(item, "name"),
                    item.optInt("quantity", 0), item.optDouble("total", 0)));
            }
        }

        List<Without> withouts = new ArrayList<>();
        JSONArray withoutItems = object.optJSONArray("withouts");
        if (withoutItems != null) {
            for (int i = 0; i < withoutItems.length(); i++) {
                JSONObject item = withoutItems.optJSONObject(i);
                if (item != null) withouts.add(new Without(text(item, "product_name"),
                    text(item, "name"), item.optInt("quantity", 0)));
            }
        }

        // service_date is preferred, and calendar_date is used only when service_date is missing
        // or null.
        return new HistoryReport(text(object, "scope"), object.optInt("period_number", 0),
            object.isNull("service_date") ? text(object, "calendar_date") : object.optString("service_date"),
            text(object, "timezone"),
            object.optLong("range_start", 0), object.optLong("range_end", 0),
            object.optLong("generated_at", 0), object.optLong("first_order_at", 0),
            object.optLong("started_at", 0), object.optBoolean("includes_current", false),
            object.optInt("archived_period_count", 0), object.optInt("order_count", 0),
            object.optInt("item_quantity", 0), object.optDouble("total", 0),
            object.optBoolean("empty", true), categories, extras, withouts,
            object.optBoolean("rounding_adjusted", false),
            object.optDouble("rounding_adjustment", 0),
            object.optInt("pending_adjustment_count", 0),
            object.optDouble("pending_adjustment_total", 0));
    }

    /**
     * Returns "" for a null object or a missing or null key, so callers never see null.
     */
    static String text(JSONObject object, String name) {
        return object == null || object.isNull(name) ? "" : object.optString(name, "");
    }

    private static String clean(String value) { return value == null ? "" : value.trim(); }

    /**
     * A null list becomes an empty list; otherwise the list is copied so later changes by the
     * caller do not show through.
     */
    private static <T> List<T> immutable(List<T> values) {
        return values == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(values));
    }
}
