/*
 * Two-valued marker for whether an item is selected or not.
 */
package app.db;

public enum SelectionState
{
    SELECTED,

    UNSELECTED
}
