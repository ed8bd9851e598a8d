package dev.velrabex.portforwarded.common.log;

/**
 * 按顺序用参数填充 {} 占位符；末尾的 Throwable 单独返回。
 * Fills {} placeholders from the args in order; a trailing Throwable is returned on its own.
 */
public final class LogFmt {

    private LogFmt() {}

    public record Formatted(String message, Throwable throwable) {}

    public static Formatted format(String template, Object... args) {
        final StringBuilder message = new StringBuilder();
        int from = 0;
        int next = 0;
        int at;
        // This stops when either the args or the placeholders run out. Extra placeholders stay as
        // a literal "{}" and extra args are dropped, e.g. "a {} b {}" with (1) gives "a 1 b {}".
        while (next < args.length && (at = template.indexOf("{}", from)) >= 0) {
            message.append(template, from, at).append(args[next++]);
            from = at + 2;
        }
        message.append(template.substring(from));
        // A trailing Throwable is returned even if a placeholder already used it.
        final Throwable throwable = args.length > 0 && args[args.length - 1] instanceof Throwable t ? t : null;
        return new Formatted(message.toString(), throwable);
    }
}
