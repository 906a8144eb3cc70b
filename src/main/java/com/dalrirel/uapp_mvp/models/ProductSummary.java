/*
 * Read-only Gson model whose field names are the JSON keys, so renaming a field changes parsing.
 * Ints read as 0 and strings as null when a key is missing.
 */
package com.dalrirel.uapp_mvp.models;

/**
 * Summary of one exchange product: picture path, brand, price in U coins and an optional prefix.
 */
public class ProductSummary {
    private int id;
    private String major_pic;
    private String brand_name;
    private int discount;
    /**
     * Null when the answer has no prefix.
     */
    private String prefix;

    public int getId() {
        return id;
    }

    public String getMajor_pic() {
        return major_pic;
    }

    public String getBrand_name() {
        return brand_name;
    }

    public int getDiscount() {
        return discount;
    }

    public String getPrefix() {
        return prefix;
    }
}
