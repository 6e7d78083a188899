package com.calrenor.warehouse.picking;

/**
 * Declares no fields or methods, so it carries no behavior of its own.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticBackportWithForwarding0 {
}
