/*
 * Wraps one JDBC Clob and moves its whole text to or from a Java String through character streams.
 * read drains the stream into a buffer in 512-character chunks, and write sends the string
 * starting at the first character. Any failure, including one from opening the stream, is rethrown
 * as SQLException.
 */
package cn.js.icode.common.sql;

import java.io.BufferedReader;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

public class ClobRW
{
    private Clob clob = null;
    
    public ClobRW(Clob clob)
    {
        this.clob = clob;
    }
    
    public String read()
    throws java.sql.SQLException
    {
        StringBuffer sb = new StringBuffer();
        BufferedReader read = null;
        
        int nLen;
        char[] arr;
        Reader reader;
        
        try
        {
            reader = clob.getCharacterStream();
            read = new BufferedReader(reader);
            arr = new char[512];
            nLen = read.read(arr);
            // The loop stops when read returns -1 at end of stream, and also on a 0 return.
            // Example: a 1100-character Clob is read as 512, 512 and 76 characters.
            while(nLen > 0)
            {
                sb.append(arr, 0, nLen);
                nLen = read.read(arr);
            }
        }
        catch(Exception e)
        {
            // 读取失败：不返回不完整的内容
            throw new SQLException(e);
        }
        finally
        {
            if(read != null)
            {
                // Close errors are swallowed so they never replace the text being returned or the
                // exception already being thrown.
                try { read.close(); } catch(Exception e) { }
            }
        }
        
        return sb.toString();
    }
    
    public void write(String content)
    throws java.sql.SQLException
    {
        Writer out = null;
        
        try
        {
            // Clob positions start at 1, so writing begins at the first character.
            out = clob.setCharacterStream(1);
            out.write(content);
        }
        catch(Exception e)
        {
            // 写入失败：告知调用者
            throw new SQLException(e);
        }
        finally
        {
            if(out != null)
            {
                try { out.close(); } catch(Exception e) { }
            }
        }
    }
}
