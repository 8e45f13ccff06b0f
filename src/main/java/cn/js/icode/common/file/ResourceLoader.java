/*
 * Locates classpath resources relative to a class's package through the thread's context class
 * loader, either as an open stream or as a filesystem path. Both methods prepend the package path
 * to the given name and throw ICodeException when the resource is not found.
 */
package cn.js.icode.common.file;

import cn.js.icode.common.exception.ICodeException;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * 资源（文件）加载器。
 *
 */
public class ResourceLoader
{

    /**
     * 构造函数。
     */
    public ResourceLoader()
    {

    }

    /**
     * 打开指定的资源文件，获得输入流。
     *
     * @param cls  类对象，用于定位资源文件所在相对路径。
     * @param resourceFile 资源文件名称。
     *
     * @return InputStream对象。
     *
     * @exception ICodeException 文件不存在时抛出异常。
     *
     */
    public static InputStream getInputStream(Class<?> cls, String resourceFile) throws ICodeException
    {
        String pkg = cls.getPackage().getName();
        if (pkg != null && pkg.length() > 0)
        {
            // For a class in cn.js.icode.common.file and the name a.xml, this gives
            // cn/js/icode/common/file/a.xml.
            resourceFile = pkg.replace('.', '/') + '/' + resourceFile;
        }

        if (!resourceFile.startsWith("/"))
        {
            // The leading slash added here is removed again when the class loader is called; it
            // appears only in the error message.
            resourceFile = "/" + resourceFile;
        }

        // ClassLoader的资源名不能以"/"开头。
        InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(
            resourceFile.substring(1));

        if (is == null)
        {
            throw new ICodeException("File (" + resourceFile + ") is not exist.");
        }

        // The caller owns the returned stream and has to close it.
        return is;
    }

    /**
     * 以文件方式获取资源。
     *
     * @param cls 类对象，用于定位资源文件所在相对路径。
     * @param resourceFile 资源文件名称。
     *
     * @return 资源文件存储在磁盘上的位置。
     *
     * @exception ICodeException 文件不存在时抛出异常。
     *
     */
    public static String getPath(Class<?> cls, String resourceFile) throws ICodeException
    {
        String pkg = cls.getPackage().getName();
        if (pkg != null && pkg.length() > 0)
        {
            resourceFile = pkg.replace('.', '/') + '/' + resourceFile;
        }

        // Unlike getInputStream, no slash normalisation is applied, so the name must not start
        // with "/".
        URL url = Thread.currentThread().getContextClassLoader().getResource(resourceFile);

        if (url == null)
        {
            throw new ICodeException("File (" + resourceFile + ") is not exist.");
        }

        try
        {
            // 还原路径中的 %20 等编码
            return new File(url.toURI()).getPath();
        }
        catch (Exception e)
        {
            // new File(URI) accepts only file: URIs, so a resource inside a jar falls back here
            // and returns the raw, still-encoded path part of the URL.
            return url.getFile();
        }
    }

}
