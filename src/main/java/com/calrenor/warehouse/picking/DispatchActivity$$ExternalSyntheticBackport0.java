package com.calrenor.warehouse.picking;

/**
 * Declares no fields or methods, so it carries no state or behavior.
 */
public final class DispatchActivity$$ExternalSyntheticBackport0 {}
