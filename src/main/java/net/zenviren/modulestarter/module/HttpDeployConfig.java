package net.zenviren.modulestarter.module;

import java.net.URI;

/**
 * Login of the deploy server, written in the deploy URL as http://name:password@host:port.
 */
public class HttpDeployConfig
{
    /**
     * Returns {loginName, password} from the user-info part of the URL, percent-escapes decoded.
     */
    public static String[] getNameAndPassword(String deployUrl) throws Exception
    {
        String userInfo = new URI(deployUrl).getUserInfo();
        int i = userInfo == null ? -1 : userInfo.indexOf(':');
        if (i < 0)
            throw new Exception("run.deployServer没有登录名和密码！url=" + deployUrl);
        return new String[]{userInfo.substring(0, i), userInfo.substring(i + 1)};
    }
}
