/*
 * Stand-in for AChartEngine (org.achartengine), which the registries here do not serve: only the
 * members that Pag2 calls, written from those calls.
 */
package org.achartengine.tools;

/** Handed to each ZoomListener when a zoom is applied. */
public class ZoomEvent {
}
