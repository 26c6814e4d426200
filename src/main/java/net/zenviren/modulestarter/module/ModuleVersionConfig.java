package net.zenviren.modulestarter.module;

/**
 * One module line of moduleVersion.config.
 */
public class ModuleVersionConfig
{
    private String projectName;

    public String getProjectName()
    {
        return projectName;
    }

    public void setProjectName(String projectName)
    {
        this.projectName = projectName;
    }
}
