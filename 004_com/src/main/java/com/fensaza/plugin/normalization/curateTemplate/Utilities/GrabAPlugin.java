/*
 * Builds, for each instance, a reference to the application's first workspace and new plugin
 * manager and utility objects. No methods use them.
 */
package com.fensaza.plugin.normalization.curateTemplate.Utilities;

import com.zaldaza.fensaza.application.plugin.PluginManager;
import com.zaldaza.fensaza.application.workspace.Workspace;
import com.zaldaza.fensaza.application.workspace.manager.FJApplication;
import com.zaldaza.lib.util.PluginUtility;

public class GrabAPlugin {
    /**
     * Read once at construction, so later changes to the workspace list are not seen.
     */
    Workspace wsper = (Workspace) FJApplication.getInstance().getWorkspaces().get(0);
    PluginManager managment = new PluginManager();
    PluginUtility utility = new PluginUtility();


}
