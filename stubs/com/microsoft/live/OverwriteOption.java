// Stand-in for the Live SDK's OverwriteOption: what an upload does when the name is taken.
package com.microsoft.live;

/**
 * Only Rename is here; the Live SDK's OverwriteOption also has Overwrite and DoNotOverwrite.
 */
public enum OverwriteOption {
    /** Uploads under a free name, "a (2).txt" for "a.txt". */
    Rename
}
