/*
 * Holds what is known about one module: the values read from its module.properties (name, start
 * class, registration flag, shared data ids and the whole Properties object), the build and git
 * details from a version.properties beside it, and the resource it came from. The loader fills the
 * fields through setters and then must call checkCurrentProject, because that method reads the
 * resource set earlier to decide whether this module is the project being developed. toString
 * prints the scalar fields and the resource but not the Properties or the current-project flag.
 */
package net.zenviren.modulestarter.module;

import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

public class ModuleConfig
{
    private static final Logger log = LoggerFactory.getLogger(ModuleConfig.class);

    private String name;
    /**
     * Stays false unless set. The loader sets it true only when the property text equals "true",
     * ignoring case.
     */
    private boolean registerNacos = false;
    private String startClass;
    private String nacosSharedDataids;
    private String versionProjectName;/**项目名称*/
    private String versionTag;/**工程版本号*/
    private String versionBuildTime;/**编译时间*/
    /**pom中<version>*/
    private String versionProjectVersion;
    /**当前分支名*/
    private String gitBranch;
    /**Git提交号*/
    private String gitCommitId;


    /**
     * Source of module.properties. Its URL is what checkCurrentProject tests and what the
     * duplicate-name error reports.
     */
    private Resource moduleResource;
    /**该模块的资源文件是否是在当前启动的项目工程中。（用于开发者模式加载依赖模块的application.properties）*/
    private boolean currentProject;

    /**module.properties*/
    private Properties moduleProperties;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public boolean isRegisterNacos()
    {
        return registerNacos;
    }

    public void setRegisterNacos(boolean registerNacos)
    {
        this.registerNacos = registerNacos;
    }

    public String getStartClass()
    {
        return startClass;
    }

    public void setStartClass(String startClass)
    {
        this.startClass = startClass;
    }

    public String getNacosSharedDataids()
    {
        return nacosSharedDataids;
    }

    public void setNacosSharedDataids(String nacosSharedDataids)
    {
        this.nacosSharedDataids = nacosSharedDataids;
    }

    public Resource getModuleResource()
    {
        return moduleResource;
    }

    public void setModuleResource(Resource moduleResource)
    {
        this.moduleResource = moduleResource;
    }

    /**
     * Marks the module as the current project when its module.properties was loaded from a
     * Maven-style build output directory, e.g. a URL ending in
     * .../demo/target/classes/module.properties, rather than from inside a jar. With no resource
     * set it does nothing. The flag is only ever set to true here and never reset, and an
     * IOException while resolving the URL is logged and leaves the flag unchanged.
     */
    public void checkCurrentProject()
    {
        try
        {
            if (this.moduleResource!=null)
            {
                String urlStr = this.moduleResource.getURL().toString();
                //开发者环境判断。
                if (urlStr.endsWith("/target/classes/module.properties"))
                {
                    this.currentProject = true;
                    log.info("该模块判断为当前项目工程！"+this);
                }
            }
        }
        catch (IOException e)
        {
            log.error("setModuleResource出错！",e);
        }
    }

    /**
     * False until checkCurrentProject has run and the URL matched.
     */
    public boolean isCurrentProject()
    {
        return currentProject;
    }

    public String getVersionTag()
    {
        return versionTag;
    }

    public void setVersionTag(String versionTag)
    {
        this.versionTag = versionTag;
    }

    public String getVersionBuildTime()
    {
        return versionBuildTime;
    }

    public void setVersionBuildTime(String versionBuildTime)
    {
        this.versionBuildTime = versionBuildTime;
    }

    public String getVersionProjectName()
    {
        return versionProjectName;
    }

    public void setVersionProjectName(String versionProjectName)
    {
        this.versionProjectName = versionProjectName;
    }

    public String getVersionProjectVersion()
    {
        return versionProjectVersion;
    }

    public void setVersionProjectVersion(String versionProjectVersion)
    {
        this.versionProjectVersion = versionProjectVersion;
    }

    public String getGitBranch()
    {
        return gitBranch;
    }

    public void setGitBranch(String gitBranch)
    {
        this.gitBranch = gitBranch;
    }

    public String getGitCommitId()
    {
        return gitCommitId;
    }

    public void setGitCommitId(String gitCommitId)
    {
        this.gitCommitId = gitCommitId;
    }

    /**
     * The full parsed module.properties; the manager collects these, in sorted module order, into
     * one global list.
     */
    public Properties getModuleProperties() {
        return moduleProperties;
    }

    public void setModuleProperties(Properties moduleProperties) {
        this.moduleProperties = moduleProperties;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ModuleConfig{");
        sb.append("name='").append(name).append('\'');
        sb.append(", registerNacos=").append(registerNacos);
        sb.append(", startClass='").append(startClass).append('\'');
        sb.append(", nacosSharedDataids='").append(nacosSharedDataids).append('\'');
        sb.append(", versionProjectName='").append(versionProjectName).append('\'');
        sb.append(", versionTag='").append(versionTag).append('\'');
        sb.append(", versionBuildTime='").append(versionBuildTime).append('\'');
        sb.append(", versionProjectVersion='").append(versionProjectVersion).append('\'');
        sb.append(", gitBranch='").append(gitBranch).append('\'');
        sb.append(", gitCommitId='").append(gitCommitId).append('\'');
        sb.append(", moduleResource=").append(moduleResource);
        sb.append('}');
        return sb.toString();
    }
}
