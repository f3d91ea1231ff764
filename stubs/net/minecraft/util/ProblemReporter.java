// Stand-in for net.minecraft.util.ProblemReporter: the game's reporter of problems while reading saved values (inert).
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = null;
}
