/*
 * Status snapshot with final fields; Lombok generates the builder, equality and fluent accessors
 * such as motd() that StatusPayloadCodec reads.
 */
package dev.velrabex.portforwarded.gwts.core.protocol;

import lombok.Builder;
import lombok.Data;
import lombok.experimental.Accessors;

@Builder
@Data
@Accessors(fluent = true)
public final class StatusInfo {
    private final String motd;
    private final String faviconBase64;
    private final String versionName;
    private final int protocol;
    private final int playersOnline;
    private final int playersMax;
}
