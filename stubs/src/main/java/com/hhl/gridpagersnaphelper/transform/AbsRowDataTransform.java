// Stand-in for gridpagersnaphelper's AbsRowDataTransform (not served): reorders a list so that a
// row-major grid pager shows it page by page, through the subclass's index mapping.
package com.hhl.gridpagersnaphelper.transform;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsRowDataTransform<T> {
    private final int row;
    private final int column;

    public AbsRowDataTransform(int row, int column) {
        this.row = row;
        this.column = column;
    }

    public List<T> transform(List<T> data) {
        int pageSize = row * column;
        int size = (data.size() + pageSize - 1) / pageSize * pageSize;
        List<T> result = new ArrayList<>(size);
        for (int i = 0; i < size; i++) result.add(null);
        for (int i = 0; i < data.size(); i++) result.set(transformIndex(i, row, column), data.get(i));
        return result;
    }

    protected abstract int transformIndex(int originalPosition, int row, int column);
}
