// Stand-in for net.minecraftforge.network.payload.PayloadProtocol (I): a plain replacement written from the mod's calls.
package net.minecraftforge.network.payload;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class PayloadProtocol <B, P> {
    public PayloadFlow<B,P> bidirectional() { return null; }
    public PayloadProtocol<B,P> play() { return this; }
    protected PayloadProtocol() {}
}
