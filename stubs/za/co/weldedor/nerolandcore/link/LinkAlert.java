// Stand-in for za.co.weldedor.nerolandcore.link.LinkAlert: one message-center alert (id, source mod, severity, text).
package za.co.weldedor.nerolandcore.link;

public record LinkAlert(String id, String source, LinkAlert.Severity severity, String text) {
    public static LinkAlert raise(String id, String source, LinkAlert.Severity severity, String text) {
        return new LinkAlert(id, source, severity, text);
    }

    public enum Severity {
        INFO, WARN;
    }
}
