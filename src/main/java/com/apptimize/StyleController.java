package com.apptimize;

/** Visitor that a replaced style is handed before a new style takes its place (plain styles ignore it). */
public class StyleController {
}
