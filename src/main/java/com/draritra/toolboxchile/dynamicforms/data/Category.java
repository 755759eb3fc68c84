/*
 * Immutable holder of one category: the id, parent and name are fixed by the constructor and only
 * read afterwards through getters, which return the boxed values unchanged, null included.
 */
package com.draritra.toolboxchile.dynamicforms.data;

/**
 * A question category. parent 0 marks a top-level category.
 */
public class Category {

    private Integer category_id;
    private Integer parent;
    private String name;

    /* CONSTRUCTORS */
    public Category(Integer category_id, Integer parent, String name) {
        this.category_id = category_id;
        this.parent = parent;
        this.name = name;
    }

    /* GETTERS */
    public Integer getCategory_id() {
        return category_id;
    }

    public Integer getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }
}
