package renbedor.LiCore.communication;

import renbedor.LiCore.LiField;
import renbedor.LiJson.LiJSONObject;

import java.util.List;

/**
 * Public wrapper: each constructor builds the real expression into filters, and all calls are
 * forwarded to it.
 */
public class LiFilters
{
	/**
	 * The is the condition operation for the filter
	 * @see LiFilters#LiFilters(LiFilters, renbedor.LiCore.communication.LiFilters.Condition, LiFilters)
	 * @see LiFilters#LiFilters(java.util.List, renbedor.LiCore.communication.LiFilters.Condition)
	 */
	public enum Condition
	{
		NONE,AND,OR
	}
	/**
	 * This is operation like "==" , "<", ">" , etc..
	 */
	public enum Operation{
		EQUAL,GREATER_THAN,LESS_THAN,GREATER_THAN_OR_EQUAL,LESS_THAN_OR_EQUAL,LIKE,NOT_EQUAL,INRADIUS
	};
	protected LiFilters(){

	}
	/**
	 * 
	 * @param field The name of the field to filter on,
	 * ex: 
	 * <code>LiFilters f = new LiFilters ("username" , LiFilters.Operation.LIKE, "value")</code>
	 * @param op the operation {@code EQUAL,GREATER_THAN,LESS_THAN,GREATER_THAN_OR_EQUAL,LESS_THAN_OR_EQUAL,LIKE,NOT_EQUAL}
	 * @param value The value to compare with 
	 */
	protected LiFilters(String field,Operation op,Object value)
	{
		filters = new LiBasicExpression(field,op, value);
	}
	/**
	 * 
	 * @param field The field to filter on
	 * @param op the operation {@code EQUAL,GREATER_THAN,LESS_THAN,GREATER_THAN_OR_EQUAL,LESS_THAN_OR_EQUAL,LIKE,NOT_EQUAL}
	 * @param value The value to compare with 
	 */
	public LiFilters(LiField field,LiFilters.Operation op,Object value)
	{
		filters = new LiBasicExpression(field,op, value);
	}
	/**
	 * 
	 * @param filter1 Filter 1
	 * @param condition The operation type {@code AND ,OR }
	 * @param filter2 filter 2
	 * 
	 */
	public LiFilters(LiFilters filter1,LiFilters.Condition condition,LiFilters filter2){
		filters = new LiFilterExpression(filter1,condition, filter2);
	}
	/**
	 * <br>Composite filter
	 * @param filter1 List of filters 
	 * @param condition The operation type {@code AND ,OR }
	 * 
	 */
	public LiFilters(List<LiFilters> filter1,LiFilters.Condition condition){
		filters = new LiFilterExpression(filter1,condition);
	}

	/**
	 * Returns the inner expression, not this wrapper, after marking it negated. Returns null when
	 * filters is unset.
	 */
	public LiFilters NOT()
	{
		if(filters instanceof LiFilterExpression)
			return ((LiFilterExpression)filters).NOT();
		else if(filters instanceof LiBasicExpression)
			return ((LiBasicExpression)filters).NOT();
		return null;
	}

	/**
	 * Null for instances made with the no-argument constructor, which is how the expression
	 * subclasses start.
	 */
	protected LiFilters filters;


	@Override
	public String toString()
	{
		if(filters instanceof LiFilterExpression)
			return ((LiFilterExpression)filters).toString();
		else if(filters instanceof LiBasicExpression)
			return ((LiBasicExpression)filters).toString();

		// An empty string when there is no inner expression, so an unset filter adds nothing to
		// the SQL.
		return "";
	}

	public LiJSONObject toMongoJsonObj(String kClassName)
	{
		if(filters instanceof LiFilterExpression)
			return ((LiFilterExpression)filters).toMongoJsonObj(kClassName);
		else if(filters instanceof LiBasicExpression)
			return ((LiBasicExpression)filters).toMongoJsonObj(kClassName);

		// Null, not an empty object, when there is no inner expression.
		return null;
	}
	/**
	 * Returns a filter matching the record with the given user id.
	 * @param UserId the User Id
	 * @return the default filter for profile request.
	 */
	public  static LiFilters getFilterForProfileRequest(String UserId)
	{
		// Matches on "_id", the raw id key, rather than a class-specific id field.
		return (new LiFilters("_id",LiFilters.Operation.EQUAL,UserId));
	}
}
