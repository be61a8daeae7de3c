package com.ralveto.type;

/** Something that can be a row of a report table. */
public interface Reportable {

    /** The header row; its cells must match toReportLine one for one. */
    ReportLine getReportHeader();

    /** This item as a row; what param holds depends on the report. */
    ReportLine toReportLine(Object param);
}
