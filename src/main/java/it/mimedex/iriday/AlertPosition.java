/*
 * Lists the two places an alert can be shown: NOTIFICATION or BOTTOM.
 */
package it.mimedex.iriday;

enum AlertPosition {
	NOTIFICATION,
	BOTTOM
}
