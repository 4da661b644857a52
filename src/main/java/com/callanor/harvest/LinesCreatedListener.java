/*
 * Single-method callback that hands a list of hellocharts Line objects to its implementer.
 */
package com.callanor.harvest;

import java.util.List;

import lecho.lib.hellocharts.model.Line;

public interface LinesCreatedListener {
    void onLinesFinished(List<Line> lines);
}
