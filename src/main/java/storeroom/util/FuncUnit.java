/*
 * The measurement functions a meter can report.
 */
package storeroom.util;

public enum FuncUnit {
	DC, AC, OHM, F, Hz, Percent, Centigrade, Fahrenheit, Diode, Continuity, HFEC, NCV, ADP
}
