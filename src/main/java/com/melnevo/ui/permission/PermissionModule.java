package com.melnevo.ui.permission;

import com.melnevo.jsbuild.module.FileBasedJavaScriptModuleBase;

/**
 * A shared JavaScript module for permissions.
 */
public class PermissionModule extends FileBasedJavaScriptModuleBase {

}
