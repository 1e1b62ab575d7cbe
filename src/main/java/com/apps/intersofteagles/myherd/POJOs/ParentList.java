/*
 * Groups ChildList items under a title as one expandable group, handing both to ExpandableGroup.
 */
package com.apps.intersofteagles.myherd.POJOs;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

public class ParentList extends ExpandableGroup<ChildList> {

    public ParentList(String title, List<ChildList> items) {
        super(title, items);
    }
}
