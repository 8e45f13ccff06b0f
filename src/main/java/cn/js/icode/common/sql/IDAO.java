package cn.js.icode.common.sql;

import cn.js.icode.common.data.Pagination;
import cn.js.icode.common.exception.ICodeException;

import java.util.List;

/**
 * Database access object interface.
 *
 */
public interface IDAO<T>
{
    /**
     * Gets the first data object according to the conditions in data object.
     *
     * @param property The conditions.
     * @return The data object; null if there is no data object satisfies the conditions.
     * @throws ICodeException If any error occurs.
     */
    public T getObject(T property)
    throws ICodeException;
    
    /**
     * Gets the first data object according to the conditions specified in 
     * parameter <code>criteria</code>.
     *
     * @param criteria A WHERE or ORDER BY statement assume proper SQL syntax.
     * @return The data object; null if there is no data object satifiies.
     * @throws ICodeException If any error occurs.
     */
    public T getObject(T property, String criteria)
    throws ICodeException;
    
    /**
     * Gets a list of data objects.
     *
     * @param property The conditions.
     * @param pagination The pagination parameter.
     * @return A list of data objects.
     * @throws ICodeException If any error occurs.
     */
    public List<T> list(T property, Pagination pagination)
    throws ICodeException;
    
    /**
     * Gets a list of data objects.
     *
     * @param property The conditions.
     * @param criteria A WHERE or ORDER BY statement assume proper SQL syntax.
     * @param pagination The pagination parameters.
     * @return A list of data objects.
     * @throws ICodeException If any error occurs.
     */
    public List<T> list(T property, String criteria, Pagination pagination)
    throws ICodeException;
    
    /**
     * Inserts a data object to database.
     *
     * @param data The data object.
     * @return The number of data objects inserted
     * @throws ICodeException If any error occurs.
     */
    public int insert(T data)
    throws ICodeException;
    
    /**
     * Updates a data object to database.
     *
     * @param data The data object.
     * @return The number of data object updated.
     * @throws ICodeException If any error occurs.
     */
    public int update(T data)
    throws ICodeException;
    
    /**
     * Updates a data object.
     *
     * @param data The new value to update.
     * @param onCriteria The conditions to updata.
     * @return The number of data object updated.
     * @throws ICodeException If any error occurs.
     */
    public int update(T data, String onCriteria)
    throws ICodeException;
    
    /**
     * Deletes the item in the data object.
     *
     * @param data The data object.
     * @return The number of data object deleted.
     * @throws ICodeException If any error occurs.
     */
    public int delete(T data)
    throws ICodeException;
    
    /**
     * Deletes the item in the data object onto specific criterias.
     *
     * @param data The data object.
     * @param criteria The WHERE statement.
     * @return The number of data object deleted.
     * @throws ICodeException If any error occurs.
     */
    public int delete(T data, String criteria)
    throws ICodeException;
}
