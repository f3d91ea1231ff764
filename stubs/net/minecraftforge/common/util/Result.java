// Stand-in for net.minecraftforge.common.util.Result: an event listener's verdict.
package net.minecraftforge.common.util;

public enum Result {
    DENY;
}
