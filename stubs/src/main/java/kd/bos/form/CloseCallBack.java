// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.form;

/** Names the plug-in whose closedCallBack answers when the shown form closes. */
public class CloseCallBack {
    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
