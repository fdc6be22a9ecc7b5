/*
 * Names the three tabs that FenmeVexFragment can show.
 */
package fenmevex;

public enum FenmeVexState {
    SCAN, TYPE, JUMPSTART
}
