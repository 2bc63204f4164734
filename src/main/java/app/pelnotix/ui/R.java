package app.pelnotix.ui;

/**
 * 资源容器。
 */
public final class R {
    private R() {}
}
