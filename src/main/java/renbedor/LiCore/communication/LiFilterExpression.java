/*
 * Combines filters with AND or OR, or passes a single filter through with NONE, into both SQL text
 * and a Mongo object. It holds either two operands or a list of them, depending on the constructor
 * used. Each operand is rendered recursively through its own toString or toMongoJsonObj, and a NOT
 * flag wraps the combined result.
 */
package renbedor.LiCore.communication;

import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import java.util.List;

class LiFilterExpression extends LiFilters
{
	private static String OR = "$or";
	private static String AND ="$and";
	private static final String NOT_EQUAL = "$ne";
	LiFilters filter1;
	LiFilters filter2;
	LiFilters.Condition cond;
	private boolean NotOpernad = false;
	/**
	 * Set only by the list constructor; filter1 and filter2 stay null in that case.
	 */
	private List<LiFilters> listFilters;

	public LiFilterExpression(List<LiFilters> basic2,LiFilters.Condition condition)
	{

		this.cond= condition;
		filter1 = null;
		filter2 = null;
		listFilters = basic2;
	}


	public LiFilterExpression(LiFilters basic1,LiFilters.Condition condition ,LiFilters basic2)
	{
		this.cond = condition;
		filter1 = basic1;
		filter2 = basic2;
	}

	@Override
	public LiFilterExpression NOT(){
		NotOpernad = true;
		return this;
	}

	@Override
	public String toString()
	{
		String statement ="",statementOperand ="";
		switch(this.cond)
		{
		// NONE returns filter1's text as is, without the outer parentheses or the NOT flag.
		case NONE:
			statement += this.filter1.toString()+" ";
			return statement;

		case AND:
			statementOperand = "AND ";
			break;
		case OR:
			statementOperand = "OR ";
			break;
		}
		if(this.filter1 != null)
			statement += " ("+this.filter1.toString()+") ";

		if(this.filter2 != null)
			statement += " "+statementOperand + " ("+this.filter2.toString()+") ";

		if(this.listFilters !=null && !this.listFilters.isEmpty())
		{
			for (LiFilters element : this.listFilters) {
				statement +="(";
				statement += element.toString();
				statement += ")";
				statement += " "+statementOperand;
			}
			// Cuts only the last "AND " and keeps the space before it. Example: list [x,y] with
			// AND gives "(x) AND (y) ", which is returned as "((x) AND (y) )".
			statement = statement.substring(0, statement.length() - statementOperand.length());
		}

		// The result is wrapped again below. Example: "(( NOT ...))".
		if(NotOpernad)
			statement = "( NOT "+statement+")"; 
		return "("+statement+")";


	}

	@SuppressWarnings("boxing")
	@Override
	public LiJSONObject toMongoJsonObj(String kClassName) {

		LiJSONObject jobj = new LiJSONObject();
		LiJSONArray jInnerobj = new LiJSONArray();
		try {
			

			if(this.filter1 != null )
			{
				// The inner expression is read through the wrapper's filters field; a bare
				// expression (a geo filter, a NOT result) is its own inner expression.
				LiFilters inner1 = this.filter1.filters != null ? this.filter1.filters : this.filter1;
				if(inner1 instanceof LiFilterExpression)
					jInnerobj.put(((LiFilterExpression)inner1).toMongoJsonObj(kClassName));
				else if (inner1 instanceof LiBasicExpression)
					jInnerobj.put(((LiBasicExpression)inner1).toMongoJsonObj(kClassName));
			}


			if(this.filter2 != null ){

				LiFilters inner2 = this.filter2.filters != null ? this.filter2.filters : this.filter2;
				if(inner2 instanceof LiFilterExpression)
					jInnerobj.put(((LiFilterExpression)inner2).toMongoJsonObj(kClassName));
				else if (inner2 instanceof LiBasicExpression)
					jInnerobj.put(((LiBasicExpression)inner2).toMongoJsonObj(kClassName));
			}
			else if (this.listFilters !=null)
			{

				// The list is read only when filter2 is null. Operands of any other type are
				// skipped silently.
				for (LiFilters element : this.listFilters) {
					LiFilters inner = element.filters != null ? element.filters : element;
					if(inner instanceof LiFilterExpression)
						jInnerobj.put(((LiFilterExpression)inner).toMongoJsonObj(kClassName));
					else if (inner instanceof LiBasicExpression)
						jInnerobj.put(((LiBasicExpression)inner).toMongoJsonObj(kClassName));
				}

			}
			switch(this.cond)
			{
			case NONE:
				// NONE uses filter1's output as is.
				jobj = jInnerobj.getJSONObject(0);
				break;
			case AND:

				// Example: two operands give {"$and":[first,second]}, in the order the operands
				// were added.
				jobj.put(AND, jInnerobj);
				break;
			case OR:
				jobj.put(OR, jInnerobj);
				break;
			}

		} catch (LiJSONException e1) {
			// On an exception, jobj keeps what it had, which may be an empty object.
			e1.printStackTrace();
		}
		if(NotOpernad){
			try{
				return new LiJSONObject().put(NOT_EQUAL, new LiJSONArray().put(jobj));
			}
			catch(LiJSONException e){
				return jobj;
			}
		}

		return jobj;
	}

}
