/*
 * Registers the expansion files with the native pack system: the main and patch paths come from
 * ExpansionManager, and each is registered only if the file exists.
 */
package com.elritia.phoenix;

// This class extends DCFile to override the registerExtraPackFiles() method

public final class DCFileGoogle extends DCFile
{
	@Override
	public final void registerExtraPackFiles()
	{
		ExpansionManager expMgr = ExpansionManager.getInstance();
		if (null != expMgr)
		{
			String obbMainPath = expMgr.getObbPath(false);
			if (ExpansionManager.fileExists(obbMainPath))
				nativeRegisterPackFile(obbMainPath, false);
			String obbPatchPath = expMgr.getObbPath(true);
			if (ExpansionManager.fileExists(obbPatchPath))
				nativeRegisterPackFile(obbPatchPath, false);
		}
	}
}
