/*
 * Gson model of a city's id and name, filled from JSON only.
 */
package com.dalrirel.uapp.model;

/**
 * One item of "pay_cities": a city where paying with U coins is supported. Parsed by Gson, so the
 * field names are the JSON keys.
 */
public class PayCity {
    private int id;
    private String name;
}
