package com.apptimize;

class OuterBoundException extends Exception {
    final ReportManager outer;

    OuterBoundException(ReportManager rm) {
        outer = rm;
    }

}
