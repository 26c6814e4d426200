/*
 * Finds every module.properties on the classpath, turns each into a ModuleConfig, and keeps them
 * in a name-keyed map and in a list ordered by the module version configuration. One eagerly
 * created instance is shared through getInstance. loadAllModuleProperties runs the work in a fixed
 * order: parse each module, sort, publish system properties and a global Properties list, then in
 * developer mode fetch missing resource files for dependency modules from a deploy server with
 * MD5-signed POST requests. Readers of the sorted list see it empty until loading has run, and an
 * optional daemon thread posts module versions to a report server every five minutes.
 */
package net.zenviren.modulestarter.module;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.zenviren.cloud.http.HttpUtil;
import net.zenviren.cloud.http.PostExecuter;
import net.zenviren.common.util.BasicUtil;
import net.zenviren.common.util.Global;
import net.zenviren.common.util.JacksonUtil;
import net.zenviren.common.util.LinkedIgnoreCaseMap;
import net.zenviren.common.util.MapUtil;
import net.zenviren.common.util.ParseJsonMap;
import net.zenviren.modulestarter.ModuleStarterApplication;
import net.zenviren.modulestarter.util.ResourceLoaderUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.util.ClassUtils;

public class ModuleConfigManager
{
    private static final Logger log = LoggerFactory.getLogger(ModuleConfigManager.class);

    /**
     * Created when the class initializes; the constructor is private, so this is the only
     * instance.
     */
    private static ModuleConfigManager mcmgr = new ModuleConfigManager();

    private LinkedIgnoreCaseMap<ModuleConfig> moduleMap = new LinkedIgnoreCaseMap<>();
    /**排序后的模块列表*/
    private List<ModuleConfig> sorttedList = new ArrayList<>();

    /**
     * Set true once any loaded module is the current project, which enables the resource download
     * in onDeveloperMode.
     */
    private boolean developerMode = false;
    private HttpUtil httpUtil = null;

    private Thread reportVersionThread = null;
    /**
     * Loop condition of the report thread; volatile so the running loop sees a change made from
     * another thread.
     */
    private volatile boolean reportVersionThreadFlag = true;

    private ModuleConfigManager()
    {
        httpUtil = new HttpUtil(10000, 0,0);
    }

    public static ModuleConfigManager getInstance()
    {
        return mcmgr;
    }

    public ModuleConfig getModuleConfig(String moduleName)
    {
        return moduleMap.get(moduleName);
    }

    /**
     * Scans every classpath root for module.properties. Each resource is handled in its own try,
     * so an empty name, a duplicate name or a read error is logged and skips only that module
     * while the rest still load. The calls after the loop must keep their order, since both the
     * system properties and the developer-mode download iterate the list that sorting builds.
     */
    public void loadAllModuleProperties()
    {
        try
        {
            Resource[] rarr = ResourceLoaderUtil.getInstance().getResources("classpath*:/module.properties");
            for (Resource r : rarr)
            {
                try
                {
                    ModuleConfig mc = new ModuleConfig();
                    mc.setModuleResource(r);
                    //同目录下的version.properties
                    Properties versionPrep = ResourceLoaderUtil.getInstance().loadSiblingProperties(r,"module.properties","version.properties");
                    if (versionPrep!=null)
                    {
                        mc.setVersionProjectName(versionPrep.getProperty("version.projectName"));
                        mc.setVersionTag(versionPrep.getProperty("version.tag"));
                        mc.setVersionBuildTime(versionPrep.getProperty("version.buildTime"));
                        mc.setVersionProjectVersion(versionPrep.getProperty("version.projectVersion"));
                        mc.setGitBranch(versionPrep.getProperty("git.branch"));
                        mc.setGitCommitId(versionPrep.getProperty("git.commit.id.full"));
                    }

                    Properties modulePrep = PropertiesLoaderUtils.loadProperties(r);
                    mc.setModuleProperties(modulePrep);
                    mc.setName(modulePrep.getProperty("module.name"));
                    mc.setStartClass(modulePrep.getProperty("module.startClass"));
                    mc.setRegisterNacos("true".equalsIgnoreCase(modulePrep.getProperty("module.registerNacos")));
                    mc.setNacosSharedDataids(modulePrep.getProperty("module.nacosSharedDataids"));
                    if (BasicUtil.isEmpty(mc.getName()))
                        throw new Exception("module.name不能为空！");
                    // A later module with a name already loaded is rejected and the first one
                    // kept; the message shows both resource URLs.
                    if (moduleMap.containsKey(mc.getName()))
                    {
                        ModuleConfig oldmc = moduleMap.get(mc.getName());
                        throw new Exception("module.name重复！m1="+oldmc.getModuleResource().getURL()+"; m2="+r.getURL());
                    }

                    // Only modules that passed both checks reach this point, so a rejected module
                    // never switches on developer mode.
                    mc.checkCurrentProject();
                    if (mc.isCurrentProject())
                        developerMode = true;//开发者模式

                    moduleMap.put(mc.getName(), mc);
                    log.info("加载ModuleConfig！"+mc.toString());
                }
                catch (Exception e)
                {
                    log.error("解析module.properties出错！URL="+r.getURL(),e);
                }
            }

            //排序。
            setSorttedList();
            //放到System属性中.
            setModulesToSystemProperty();

            //开发者模式，如果有配置服务器，自动加载部署在服务器上的依赖模块的配置文件。
            onDeveloperMode();
        }
        catch (IOException e)
        {
            log.error("loadAllModuleProperties出错！",e);
        }
    }

    /**
     * Orders modules by the sequence of project names in the version configuration, then appends
     * the remaining modules in load order. Modules without a project name can only land in the
     * appended part. When two modules share a project name, the later one takes the slot and the
     * earlier one is appended. Example: loaded a(projA), b(no project), c(projC) with configured
     * order [projC, projA] gives [c, a, b].
     */
    private void setSorttedList()
    {
        List<ModuleVersionConfig> sortlist = ModuleVersionConfigManager.getInstance().getModuleVersionConfigList();
        List<ModuleConfig> relist = new ArrayList<>();
        List<String> moduleNameList = new ArrayList<>();

        LinkedHashMap<String, ModuleConfig> orgMap = new LinkedHashMap<>();
        for (ModuleConfig mc : this.moduleMap.values())
        {
            if (BasicUtil.isNotEmpty(mc.getVersionProjectName()))
                orgMap.put(mc.getVersionProjectName(), mc);
        }

        //按照模块版本配置列表的顺序排序
        for (ModuleVersionConfig mvc : sortlist)
        {
            if (orgMap.containsKey(mvc.getProjectName()))
            {
                ModuleConfig mc = orgMap.get(mvc.getProjectName());
                relist.add(mc);
                moduleNameList.add(mc.getName()+"("+mc.getVersionProjectName()+")");
            }
        }
        //不在版本配置列表中的模块追加到末尾。
        for (ModuleConfig mc : this.moduleMap.values())
        {
            // ModuleConfig does not override equals, so contains compares instances.
            if (!relist.contains(mc))
            {
                relist.add(mc);
                moduleNameList.add(mc.getName()+"("+mc.getVersionProjectName()+")");
            }
        }
        log.info("所有模块排序结果："+moduleNameList);
        this.sorttedList = relist;
    }

    /**
     * For each module in sorted order, sets the JVM system property module.exists.<name>=true. It
     * also stores each module's Properties in the global attribute ModulePropertiesList, in the
     * same sorted order.
     */
    private void setModulesToSystemProperty()
    {
        List<Properties> list = new ArrayList<>();
        //放入排序后的list
        for (ModuleConfig mc : this.sorttedList)
        {
            if (mc.getModuleProperties()!=null)
                list.add(mc.getModuleProperties());

            String key = "module.exists."+mc.getName();
            System.setProperty(key, "true");
            log.info("setSystemProperty: " + key +" = true");
        }
        Global.putAttr("ModulePropertiesList", list);
        log.info("set Global Attr: ModulePropertiesList = List<Properties>");
    }

    /**
     * Starts only when a report URL is configured. Calling it again interrupts the previous
     * thread, which breaks out of its loop once its sleep is interrupted, and then starts a new
     * one. The first report goes out at once, then one every 300000 ms (five minutes). As a
     * daemon, the thread does not keep the JVM alive.
     */
    public void startReportVersionThread()
    {
        final String versionReportServerUrl = ModuleVersionConfigManager.getInstance().getVersionReportServerUrl();
        if (versionReportServerUrl!=null && versionReportServerUrl.length()>0)
        {
            log.info("开启版本报表线程！versionReportURL="+versionReportServerUrl);
            if (this.reportVersionThread != null)
                this.reportVersionThread.interrupt();
            this.reportVersionThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    while (reportVersionThreadFlag)
                    {
                        execReportVersion(versionReportServerUrl);
                        try { Thread.sleep(300000); } catch (InterruptedException e) { break; }
                    }
                }
            }, "reportVersion");
            this.reportVersionThread.setDaemon(true);
            this.reportVersionThread.start();
        }
    }

    /**
     * Posts the sorted modules as a JSON array of rows holding name, project, branch, tag and
     * build time. The response is ignored, and any failure is logged, so the reporting loop keeps
     * going.
     */
    private void execReportVersion(String versionReportServerUrl)
    {
        try
        {
            List<Map> list = new ArrayList<>();
            for (ModuleConfig mc : this.sorttedList)
            {
                Map row = new LinkedHashMap();
                row.put("moduleName", mc.getName());
                row.put("projectName", mc.getVersionProjectName());
                row.put("gitBranch", mc.getGitBranch());
                row.put("versionTag", mc.getVersionTag());
                row.put("versionBuildTime", mc.getVersionBuildTime());
                list.add(row);
            }
            this.httpUtil.post().url(versionReportServerUrl)
                    .headers().setContentTypeToUtf8Json().endHeaders()
                    .params().setBody(list).endParams()
                    .executeString();
        }
        catch (Exception e)
        {
            log.error("ReportVersion出错！",e);
        }
    }

    public List<ModuleConfig> getAllSorttedModuleConfig()
    {
        return this.sorttedList;
    }

    /**
     * Returns ModuleStarterApplication first, then each module's startClass in sorted order, with
     * duplicates dropped by the LinkedHashSet. Classes are loaded without initialization, so their
     * static initializers do not run here. A class that cannot be loaded is logged and left out
     * rather than failing the whole array.
     */
    public Class[] getAllStartClass()
    {
        Set<Class> clzSet = new LinkedHashSet<>();
        clzSet.add(ModuleStarterApplication.class);

        ClassLoader cl = ClassUtils.getDefaultClassLoader();
        for (ModuleConfig mc : this.sorttedList)
        {
            String cls = mc.getStartClass();
            if (BasicUtil.isNotEmpty(cls))
            {
                try
                {
                    Class<?> aClass = Class.forName(cls, false, cl);
                    clzSet.add(aClass);
                }
                catch (Exception e)
                {
                    log.error("读取StartClass出错！module=" + mc, e);
                }
            }
        }

        return clzSet.toArray(new Class[0]);
    }

    public boolean isDeveloperMode()
    {
        return this.developerMode;
    }

    /**
     * 如果是开发者模式，则判断是否有配置服务器地址，如果有，则根据配置服务器更新各个依赖模块的配置文件。
     * */
    private void onDeveloperMode()
    {
        if (this.developerMode)
        {
            //开发者模式
            if (BasicUtil.isEmpty(ModuleVersionConfigManager.getInstance().getDeployServerUrl()))
            {
                log.info("没有配置run.deployServer！不执行自动下载依赖模块的application.properties!");
            }
            else
            {
                List<ModuleConfig> mctList = this.getAllSorttedModuleConfig();
                for (ModuleConfig mc : mctList)
                {
                    // The module under development uses its own resources, so only dependency
                    // modules are fetched. Each one is tried separately, so one failure does not
                    // stop the others.
                    if (mc.isCurrentProject())
                        continue;

                    try
                    {
                        this.syncResources(mc.getVersionProjectName(), mc.getVersionTag());
                    }
                    catch (Exception e)
                    {
                        log.error("同步资源文件出错！moduleName="+mc.getName(),e);
                    }
                }
            }
        }
    }


    /**
     * Does nothing when the project name or version is empty, or when
     * resources/<projectName>/application.properties already exists under the working directory,
     * so an existing local copy is never replaced. Otherwise it asks the deploy server for the
     * project's file list and hands each entry to requestFiles.
     */
    private void syncResources(String projectName, String version) throws Exception
    {
        if (BasicUtil.isEmpty(projectName))
            return;
        if (BasicUtil.isEmpty(version))
            return;

        Path basePath = Paths.get("resources").resolve(projectName).resolve("application.properties");
        if (Files.exists(basePath))
        {
            log.debug("不更新该依赖模块的配置文件！projectName=" + projectName + "; version=" + version);
            return;
        }
        else
        {
            log.debug("将更新该依赖模块的配置文件！projectName=" + projectName + "; version=" + version);
        }


        String requrl = ModuleVersionConfigManager.getInstance().getDeployServerUrl();
        requrl = requrl+"/deploy/download/listResources";
        LinkedHashMap<String,String> params = new LinkedHashMap<>();
        params.put("projectName", projectName);
        params.put("version", version);
        params.put("remark", "");
        params.put("reqNonEncJar", "false");
        params.put("time", String.valueOf(System.currentTimeMillis()));
        // The signature covers the values put so far, in insertion order; loginName and sign are
        // added afterwards and are not part of the digested text.
        String[] sign = calcMd5(params);
        params.put("loginName", sign[0]);
        params.put("sign", sign[1]);
        String rejson = this.httpUtil.post().url(requrl).setNotPrint()
            .params().addMapParams(params).endParams()
            .executeString();

        ParseJsonMap remap = (ParseJsonMap) JacksonUtil.parseJsonString(rejson, ParseJsonMap.class);
        int code = remap.getInt("code");
        // Only code 10000 counts as success; any other response body is logged and nothing is
        // downloaded.
        if (10000==code)
        {
            List<Map> files = (List<Map>) remap.getValue("data.files");
            for (Map file : files)
            {
                this.requestFiles(file, projectName, version);
            }
        }
        else
        {
            log.error("listResources返回错误！"+rejson);
        }
    }

    /**
     * Writes one listed file to resources/<projectName>/<name>; parent is sent to the server but
     * not used for the local path. An existing file is not downloaded again, but in both cases its
     * modified time is set to the server's time value. Any failure, including a name that resolves
     * outside the directory, is logged and skips only this file.
     */
    private void requestFiles(Map finfo, String projectName, String version)
    {
        try {
            Path basePath = Paths.get("resources").resolve(projectName);
            if (!Files.exists(basePath)) {
                Files.createDirectories(basePath);
            }
            String fname = MapUtil.getString(finfo, "name");
            String parent = MapUtil.getString(finfo, "parent");
            MapUtil.getLong(finfo, "length");
            long ftime = MapUtil.getLong(finfo, "time");


            boolean httpGetFile = true;

            // After normalization a name like ../x resolves outside basePath, so the startsWith
            // check throws and nothing is written for that entry.
            Path targetPath = basePath.resolve(fname).normalize();
            if (!targetPath.toAbsolutePath().startsWith(basePath.toAbsolutePath().normalize())) {
                throw new IOException("文件路径超出resources目录！name=" + fname);
            }
            if (Files.exists(targetPath)) {
                //如果文件已存在，则不下载。
                httpGetFile = false;
            }

            if (httpGetFile)
            {
                String requrl = ModuleVersionConfigManager.getInstance().getDeployServerUrl();
                requrl = requrl + "/deploy/download/getFile";
                LinkedHashMap<String, String> params = new LinkedHashMap<>();
                params.put("fileName", fname);
                params.put("parent", parent);
                params.put("projectName", projectName);
                params.put("version", version);
                params.put("reqNonEncJar", "false");
                params.put("time", String.valueOf(System.currentTimeMillis()));
                String[] sign = calcMd5(params);
                params.put("loginName", sign[0]);
                params.put("sign", sign[1]);
                byte[] fbytes = this.httpUtil.post().url(requrl).setNotPrint()
                        .params().addMapParams(params).endParams()
                        .executeBytes();

                Files.write(targetPath,fbytes);
                log.debug("下载resources文件！target="+targetPath.toAbsolutePath().toString());
            }

            Files.setLastModifiedTime(targetPath, FileTime.fromMillis(ftime));
        }
        catch (Exception e) {
            log.error("下载文件出错！finfo="+finfo,e);
        }
    }

    /**
     * Concatenates the map values in insertion order, appends the deploy password, and hashes the
     * text with MD5 as lowercase hex. Example: values "demo" and "1.0" with password P digest the
     * text "demo1.0" followed by P. Returns the login name and that digest, so reordering the puts
     * in a caller changes the signature.
     */
    private String[] calcMd5(LinkedHashMap<String,String> map) throws Exception
    {
        StringBuffer sb = new StringBuffer();
        for (String v : map.values())
        {
            sb.append(v);
        }
        String deployUrl = ModuleVersionConfigManager.getInstance().getDeployServerUrl();
        String[] nameAndPassword = HttpDeployConfig.getNameAndPassword(deployUrl);
        String loginName = nameAndPassword[0];
        String loginPwd = nameAndPassword[1];
        sb.append(loginPwd);
        String md5str = sb.toString();
        return (new String[]{loginName, DigestUtils.md5Hex(md5str)});
    }

}
