/*
 * Stand-in for Adyen checkout 3.x, which no registry here serves: only the members this SDK calls.
 */
package com.adyen.checkout.core.api;

/**
 * The region of the payment account, or the test environment.
 */
public enum Environment {
    TEST, EUROPE, UNITED_STATES, AUSTRALIA
}
