/*
 * Immutable order line used both for live tickets and for report rows. Every public constructor
 * chains down to the private one, which fills defaults: unit price 0, product id -1, empty
 * category and sort order Integer.MAX_VALUE. It then trims text (null becomes empty) and clamps
 * prices at zero. reportRow is the only path that sets a line total, and withName copies every
 * field except the name.
 */
package com.seltezo.orderprinter;

final class OrderItem {
    final int quantity;
    final String name;
    final String notes;
    final double unitPrice;
    final long productId;
    final String categoryName;
    final int categorySortOrder;
    final boolean hasLineTotal;
    final double lineTotal;

    OrderItem(int quantity, String name, String notes) {
        this(quantity, name, notes, 0.0);
    }

    OrderItem(int quantity, String name, String notes, double unitPrice) {
        this(quantity, name, notes, unitPrice, -1);
    }

    OrderItem(int quantity, String name, String notes, double unitPrice, long productId) {
        // Items built without category data get an empty category name and Integer.MAX_VALUE as
        // their sort order.
        this(quantity, name, notes, unitPrice, productId, "", Integer.MAX_VALUE);
    }

    OrderItem(int quantity, String name, String notes, double unitPrice,
            long productId, String categoryName, int categorySortOrder) {
        this(quantity, name, notes, unitPrice, productId, categoryName,
                categorySortOrder,
                false, 0.0);
    }

    private OrderItem(int quantity, String name, String notes, double unitPrice,
            long productId, String categoryName, int categorySortOrder,
            boolean hasLineTotal, double lineTotal) {
        this.quantity = quantity;
        this.name = name == null ? "" : name.trim();
        this.notes = notes == null ? "" : notes.trim();
        this.unitPrice = Math.max(0.0, unitPrice);
        this.productId = productId;
        this.categoryName = categoryName == null ? "" : categoryName.trim();
        this.categorySortOrder = categorySortOrder;
        this.hasLineTotal = hasLineTotal;
        // lineTotal is forced to 0 unless hasLineTotal is set, so callers must check the flag
        // before reading it; a negative total becomes 0.
        this.lineTotal = hasLineTotal ? Math.max(0.0, lineTotal) : 0.0;
    }

    static OrderItem reportRow(int quantity, String name, String notes,
            double lineTotal, String categoryName, int categorySortOrder) {
        // Report rows carry no unit price or product id, only the already summed line total.
        return new OrderItem(quantity, name, notes, 0.0, -1,
                categoryName, categorySortOrder, true, lineTotal);
    }

    OrderItem withName(String replacement) {
        return new OrderItem(quantity, replacement, notes, unitPrice, productId,
                categoryName, categorySortOrder, hasLineTotal, lineTotal);
    }
}
