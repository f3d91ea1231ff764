// Stand-in for net.minecraft.util.datafix.DataFixTypes: data-fixer kinds; the mod passes none (null), so it has no constants.
package net.minecraft.util.datafix;

public enum DataFixTypes {
    ;
}
