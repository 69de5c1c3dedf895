package com.apptimize;

class OuterBoundException extends Exception {
    final ReportManager reportManager;

    OuterBoundException(ReportManager reportManager) {
        this.reportManager = reportManager;
    }

}
