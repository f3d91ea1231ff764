// Stand-in for za.co.weldedor.nerolandcore.link.LinkModuleInfo: what a Link module declares (id, version, schema, sections, actions).
package za.co.weldedor.nerolandcore.link;

import java.util.List;

public record LinkModuleInfo(String moduleId, String version, int schemaVersion, List<String> sections, List<String> actions) {
}
