/*
 * A checked exception with no message, carrying the ReportManager it concerns.
 */
package com.apptimize;

class ScreenNotDrawnException extends Exception {
    final ReportManager reportManager;

    ScreenNotDrawnException(ReportManager reportManager) {
        this.reportManager = reportManager;
    }

}
