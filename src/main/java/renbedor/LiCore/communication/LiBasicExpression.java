/*
 * Turns one field comparison into either a SQL condition text or a Mongo query object. A
 * constructor validates and normalises the value first, turning dates into milliseconds and LIKE
 * values into text; toString and toMongoJsonObj then read the same fields. NOT only sets a flag,
 * which both outputs apply at the end. Location filters are built by their own constructor and
 * become a distance expression in SQL and a $nearSphere query in Mongo.
 */
package renbedor.LiCore.communication;

import renbedor.LiCore.LiField;
import renbedor.LiCore.LiLocation;
import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import java.util.Date;
import java.util.GregorianCalendar;

public final class LiBasicExpression extends LiFilters
{
	private static String GREATER_THAN = "$gt";
	private static String LESS_THAN = "$lt";
	private static String GREATER_THAN_OR_EQUAL = "$gte";
	private static String LESS_THAN_OR_EQUAL = "$lte";
	/**
	 * NOT is written as {"$nor":[inner]}, which matches the documents the inner query does not
	 * match.
	 */
	private static String NOT = "$nor";
	private static final String DateTag = "$date";
	private static final String LIKE_REGEX = "$regex";
	private static final String NOT_EQUAL = "$ne";
	private static final String NEAR_SPHERE ="$nearSphere";
	private static final String MAX_DISTANCE ="$maxDistance";
	
	/**
	 * These fields stay unset when a constructor rejects its value. That happens for range
	 * operators without a number or a GregorianCalendar.
	 */
	LiFilters.Operation operation;
	String FieldName;
	Object objValue;
	/**
	 * Set only by the location constructor; toMongoJsonObj divides it by 6378 to get $maxDistance.
	 */
	double radius;
	boolean NotOpernad = false;
	/**
	 * True once the value has been stored as milliseconds; toMongoJsonObj then wraps it as
	 * {"$date": millis} instead of writing the bare number.
	 */
	boolean isDate = false;


	/**
	 * GregorianCalendar and Date are turned into milliseconds here. A LIKE value is compared as its
	 * text. An INRADIUS operation with a non-calendar value leaves every field unset.
	 */
	public LiBasicExpression(LiField fieldname, LiFilters.Operation op,Object objValue)
	{
		// Example: LIKE with the Integer 42 is stored as "42", so toString quotes it and the Mongo
		// regex step can cast it to String.
		if (op == LiFilters.Operation.LIKE && !(objValue instanceof String))
			objValue = String.valueOf(objValue);
		else if(op == LiFilters.Operation.GREATER_THAN || op == LiFilters.Operation.GREATER_THAN_OR_EQUAL  || op == LiFilters.Operation.LESS_THAN || op == LiFilters.Operation.LESS_THAN_OR_EQUAL){
			// Range comparisons accept only numbers or GregorianCalendar.
			if(!(objValue  instanceof Number) && !(objValue  instanceof GregorianCalendar ))
				return;
		}

		if (objValue instanceof GregorianCalendar )
		{
			FieldName = fieldname.toString();
			this.operation = op;
			this.objValue = ((GregorianCalendar)objValue).getTimeInMillis();
			isDate = true;
		}
		else if(objValue instanceof Date ){
			FieldName = fieldname.toString();
			this.operation = op;
			this.objValue = ((Date)objValue).getTime();
			isDate = true;
		}
		else if ( op != LiFilters.Operation.INRADIUS)
		{
			FieldName = fieldname.toString();
			this.operation = op;
			this.objValue = objValue;
		}
	}
	/**
	 * Like the LiField overload, this one converts java.util.Date to milliseconds.
	 */
	protected LiBasicExpression(String fieldname, LiFilters.Operation op,Object objValue)
	{
		if (op == LiFilters.Operation.LIKE && !(objValue instanceof String))
			objValue = String.valueOf(objValue);
		else if(op == LiFilters.Operation.GREATER_THAN || op == LiFilters.Operation.GREATER_THAN_OR_EQUAL  || op == LiFilters.Operation.LESS_THAN || op == LiFilters.Operation.LESS_THAN_OR_EQUAL){
			if(!(objValue  instanceof Number) && !(objValue  instanceof GregorianCalendar))
				return;
		}

		if (objValue instanceof GregorianCalendar )
		{
			FieldName = fieldname.toString();
			this.operation = op;
			this.objValue = ((GregorianCalendar)objValue).getTimeInMillis();
			isDate = true;
		}
		else if(objValue instanceof Date ){
			FieldName = fieldname.toString();
			this.operation = op;
			this.objValue = ((Date)objValue).getTime();
			isDate = true;
		}
		else if ( op != LiFilters.Operation.INRADIUS)
		{
			FieldName = fieldname.toString();
			this.operation = op;
			this.objValue = objValue;
		}
	}

	/**
	 * Nothing is checked here: the op is stored as given, and only INRADIUS reads the LiLocation
	 * and radius.
	 */
	protected LiBasicExpression(String fieldname, LiFilters.Operation op,LiLocation loc ,double radius){	
		FieldName = fieldname;
		this.operation = op;
		this.objValue = loc;
		this.radius = radius;

	}	
	/**
	 * Mutates and returns this same instance, so every holder of the expression sees the negation;
	 * a second call keeps it negated.
	 */
	@Override
	public  LiBasicExpression NOT(){
		NotOpernad = true;
		return this;
	}
	@Override
	public String toString()
	{
		String statement = FieldName +" ";
		String element ;
		// Example: age EQUAL 5 gives "age = 5 ", and name EQUAL O'B gives "name = 'O''B' ".
		if(objValue instanceof String){ 
			// quotes are doubled so the value stays a single SQL literal
			element = "'" + objValue.toString().replace("'", "''") + "' ";
		}
		else if(objValue instanceof Boolean){
			boolean v = (Boolean)objValue;
			if(v)
				element = " 1 ";
			else  element = " 0  ";
		}
		else element = objValue + " ";


		switch(this.operation)
		{
		case EQUAL:
			statement = statement+"= "+ element;
			break;
		case GREATER_THAN:
			statement = statement +"> "+ element;
			break;
		case LESS_THAN:
			statement = statement +"< "+ element;
			break;
		case GREATER_THAN_OR_EQUAL:
			statement = statement +">= "+ element;
			break;
		case LESS_THAN_OR_EQUAL:
			statement = statement +"<= "+ element;
			break;
		case LIKE:
			// Drops the trailing space added above, so only the quoted literal follows LIKE.
			if(element.endsWith(" ")){
				element=element.substring(0,element.length()-1);
			}
			// The literal keeps its doubled quotes. Example: 'O''B%' stays LIKE 'O''B%'.
			statement = statement +"LIKE "+element;
			break;
		case NOT_EQUAL:
			// Example: age NOT_EQUAL 5 gives "NOT age  = 5 ".
			statement = "NOT "+ statement +" = "+ element;
			break;
		case INRADIUS:
			LiLocation myLocation = (LiLocation)this.objValue;
			// With the ...COS and ...SIN columns, the text computes coslat*latCOS*(lngCOS*coslng +
			// lngSIN*sinlng) + sinlat*latSIN. This is the cos(lat1)cos(lat2)cos(lng1-lng2) +
			// sin(lat1)sin(lat2) form of the spherical law of cosines, aliased as distance.
			double coslat = Math.cos(LiUtility.deg2rad(myLocation.getLatitude()));
			double sinlat = Math.sin(LiUtility.deg2rad(myLocation.getLatitude()));
			double coslng = Math.cos(LiUtility.deg2rad(myLocation.getLongitude()));
			double sinlng = Math.sin(LiUtility.deg2rad(myLocation.getLongitude()));
			statement = "("+coslat+"*"+FieldName+LiCoreDBBuilder.COL_Latitude+"COS"+"*("
					+FieldName+LiCoreDBBuilder.COL_Longitude+"COS"+"*"+coslng+"+"
					+FieldName+LiCoreDBBuilder.COL_Longitude+"SIN"+"*"+
					sinlng+")+"+
					sinlat+"*"+FieldName+LiCoreDBBuilder.COL_Latitude+"SIN"+") AS distance";

			break;
		}


		// INRADIUS yields a select column rather than a condition, so the NOT prefix is never
		// added to it.
		if(operation != LiFilters.Operation.INRADIUS)
		{
			if (this.NotOpernad)
				statement = " NOT "+ statement;
			else statement = statement;
		}

		return statement;
	}

	@Override
	public LiJSONObject toMongoJsonObj(String kClassName) {
		String mFieldName =this.FieldName;

		LiJSONObject jobj = new LiJSONObject();
		LiJSONObject jInnerobj = new LiJSONObject();
		LiJSONObject jInnerDateobj = new LiJSONObject();
		// Example: with kClassName "User", a filter on "UserID" is written under COL_ID.
		if((kClassName+"ID").equals(this.FieldName)){
           //Replace "ID" word by the specific ID in the specific table 	
			mFieldName = LiCoreDBBuilder.COL_ID;

		}
		try {


			@SuppressWarnings("boxing")
			Object operand =null;
			if(isDate){
				jInnerDateobj.put(DateTag, this.objValue);
				operand =  jInnerDateobj;
			}
			else{
				operand =  this.objValue;
			}

			switch(this.operation)
			{
			case EQUAL:

				jobj.put(mFieldName, operand);
				break;

			case GREATER_THAN:

				jInnerobj.put(GREATER_THAN, operand);
				// Example: age GREATER_THAN 5 gives {"age":{"$gt":5}}.
				jobj.put(mFieldName,jInnerobj);
				break;
			case LESS_THAN:

				jInnerobj.put(LESS_THAN, operand);
				jobj.put(mFieldName,jInnerobj);
				break;
			case GREATER_THAN_OR_EQUAL:

				jInnerobj.put(GREATER_THAN_OR_EQUAL, operand);
				jobj.put(mFieldName,jInnerobj);
				break;
			case LESS_THAN_OR_EQUAL:

				jInnerobj.put(LESS_THAN_OR_EQUAL, operand);
				jobj.put(mFieldName, jInnerobj);
				break;
			case LIKE:
				//Replace % char from SQL language by .* equivalent , which means all chars accepted for field
				// Regex metacharacters match only themselves. Example: "a.b" becomes "a\.b".
				String value = ((String)operand).replaceAll("[\\\\.^$|?*+()\\[\\]{}]", "\\\\$0");
				// Escaping runs first and leaves % alone, so only a leading or trailing % becomes
				// .*. Example: "%ab%" gives ".*ab.*", while "a%b" keeps its % as a literal.
				if(value.startsWith("%")){
					value = value.replaceFirst("%", ".*");  

				}
				if(value.endsWith("%")){
					value = value.substring(0, value.length() - 1) + ".*"; 
				}
				jInnerobj.put(LIKE_REGEX, value);
				jobj.put(mFieldName,jInnerobj);
				break;
			case NOT_EQUAL:

				jInnerobj.put(NOT_EQUAL, operand);

				jobj.put(mFieldName,jInnerobj);
				break;


			case INRADIUS:

				jInnerobj.put(NEAR_SPHERE, ((LiLocation)operand).getJsonArrayRepresentation());
				// Dividing kilometres by 6378, the Earth's radius in km, gives radians. Example:
				// radius 63.78 gives 0.01.
				float r = (float)this.radius/6378f ;
				jInnerobj.put(MAX_DISTANCE, r);

				jobj.put(mFieldName,jInnerobj);


				break;

			}


			if(!this.NotOpernad){

				return jobj;
			}
			else	return new LiJSONObject().put(NOT, new LiJSONArray().put(jobj));

		} catch (LiJSONException e) {
			// Returns whatever jobj holds so far, possibly empty, and the NOT wrapper is not
			// applied.
			e.printStackTrace();
			return jobj;
		}
	}
}
