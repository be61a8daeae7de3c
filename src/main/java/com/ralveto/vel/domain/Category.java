/*
 * Stores a named category with a purpose in the Category table through ActiveRecordBase, and new
 * instances default to Business. Ordering is by purpose then name, both in compareTo and in the
 * getAllWithOrder query.
 */
package com.ralveto.vel.domain;

import android.content.Context;

import com.ralveto.appshared.activeandroid.ActiveRecordBase;
import com.ralveto.appshared.activeandroid.annotation.Column;
import com.ralveto.appshared.activeandroid.annotation.Table;
import com.ralveto.util.ObjectUtils;
import com.ralveto.util.StringUtils;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

@Table(name = "Category")
public class Category extends ActiveRecordBase<Category> implements Comparable<Category> {
    @Column(name = "name")
    public String name;

    @Column(name = "purpose")
    public Purpose purpose = Purpose.Business;

    public Category() {
    }

    public Category(Context context) {
        super(context);
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int compareTo(Category c) {
        // Names are compared only when purposes tie.
        int n = ObjectUtils.compareTo(purpose, c.purpose);
        return n == 0 ? ObjectUtils.compareTo(name, c.name) : n;
    }

    @Override
    public boolean isGoodToSync() {
        // Rows missing a name or a purpose are reported as not ready to sync.
        return name != null && purpose != null;
    }

    /**
     * @param context Application context.
     * @return All the categories ordered by the purpose and name.
     */
    @JsonIgnore
    public static List<Category> getAllWithOrder(Context context) {
        return query(context, Category.class, null, null, "purpose, name");
    }

    public static Category findByName(Context context, String name) {
        // A null or empty name returns null without querying the database.
        if (StringUtils.isEmpty(name)) {
            return null;
        }
        // The name is passed through StringUtils.escapeSql before being placed between single
        // quotes in the where clause.
        name = StringUtils.escapeSql(name);
        return querySingle(context, Category.class, null, "name = '" + name + "'");
    }
}
