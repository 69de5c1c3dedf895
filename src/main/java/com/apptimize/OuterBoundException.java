package com.apptimize;

class OuterBoundException extends Exception {
    final ReportManager outer;

    private OuterBoundException(ReportManager rm) {
        outer = rm;
    }

}
