// Stand-in for net.minecraft.client.gui.components.AbstractButton (I): a plain replacement written from the mod's calls.
package net.minecraft.client.gui.components;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public abstract class AbstractButton extends AbstractWidget {
    protected AbstractButton() {}
}
