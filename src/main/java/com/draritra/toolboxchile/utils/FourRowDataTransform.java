/*
 * Converts an item's position, counted down each column of a four-row page, into its row-major
 * index within that page, so a grid pager fills pages column by column. The page number is kept by
 * adding whole pages of row times column.
 */
package com.draritra.toolboxchile.utils;

import com.hhl.gridpagersnaphelper.transform.AbsRowDataTransform;

public class FourRowDataTransform<T> extends AbsRowDataTransform<T> {
        private static final int ROW = 4;

        public FourRowDataTransform(int columnCount) {
            super(ROW, columnCount);
        }

        @Override
        protected int transformIndex(int originalPosition, int row, int column) {
            int singlePageCapacity = row * column;
            int pageNum = originalPosition / singlePageCapacity;
            int indexOfCurrentPage = originalPosition % singlePageCapacity;
            int indexRemainder = indexOfCurrentPage % row;
            // The four branches cover remainders 0 to 3, one for each row; the remainder selects
            // the row offset as a multiple of column.
            if (indexRemainder == 0) {
                return indexOfCurrentPage / row + pageNum * singlePageCapacity;
            } else if (indexRemainder == 1) {
                return indexOfCurrentPage / row + column + pageNum * singlePageCapacity;
            } else if (indexRemainder == 2) {
                return indexOfCurrentPage / row + 2 * column + pageNum * singlePageCapacity;
            } else {
                return indexOfCurrentPage / row + 3 * column + pageNum * singlePageCapacity;
            }
        }

    }
