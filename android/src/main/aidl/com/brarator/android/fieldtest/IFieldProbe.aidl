// Read-only state queries from the field-test runner (NodeLink -> NodeProbeService).
package com.brarator.android.fieldtest;

interface IFieldProbe {
    /** Answers one query verb with JSON or plain text. */
    String query(String what);
}
