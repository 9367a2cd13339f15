package eu.galriro.check.clike;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for checks which find violations of a specific ordering of class
 * members based on their access modifier.
 */
public abstract class MemberVisibilityOrderCheckBase extends CheckImplementationBase {
	
	/** Base name of the check without order descriptions */
	protected static final String CHECK_BASE_NAME = "Ordering of members by visibility";

	/** Base description of the check without order description */
	public static final String CHECK_BASE_DESC = "In every class, the order of the access modifier should be as follows: ";
	
	/** Order in which the modifiers should be */
	protected List<ETokenType> MODIFIER_ORDER = getOderedModifier();
		
	/**
	 * Return list of {@link ETokenType} in the expected order.
	 */
	protected abstract List<ETokenType> getOderedModifier();

	/**
	 * Members are compared in the order getMembersVisibilityOrder returns them, separately for
	 * each class.
	 */
	@Override
	public void execute() throws CheckException 
	{
		for (ShallowEntity classEntity : select(getClassEntitiesXPath())) 
		{
			// Get all fields and their access modifier of that class
			PairList<ETokenType, ShallowEntity> fields = getMembersVisibilityOrder(classEntity);
		
			// Position in MODIFIER_ORDER of the lowest-ranked modifier accepted so far. It starts
			// at the top of the order for every class.
			int currentModifierIndex = 0;
			
			for (Pair<ETokenType, ShallowEntity> visibilityFieldPair : fields) 
			{
				ETokenType modifier = visibilityFieldPair.getFirst();
				// A higher index means a modifier that belongs later in the expected order.
				int modifierIndex = MODIFIER_ORDER.indexOf(modifier);
							
				// Violation: modifier before preceding modifier
				if (modifierIndex < currentModifierIndex)
				{
					// The message names the modifier at currentModifierIndex. That is the
					// lowest-ranked one reached so far, which is not necessarily the modifier of
					// the member just before.
					createFinding(getFindingsMessage(visibilityFieldPair,
							MODIFIER_ORDER.get(currentModifierIndex)),
							visibilityFieldPair.getSecond());
				}
				else
				{
					// The index only moves forward on members in order, so a misplaced member does
					// not lower the bar. With order public, protected, private and members
					// private, public, protected, both the public and the protected member are
					// reported against private.
					currentModifierIndex = modifierIndex;
				}
			}			
		}		
	}

	/**
	 * Returns a formatted message for a finding. A violation of the ordering
	 * is characterized by a field of a certain modifier appearing after another 
	 * field with a higher modifier. This method must be supplied with the wrong 
	 * modifier and the previous one encountered in the order.  
	 */
	protected String getFindingsMessage(Pair<ETokenType, ShallowEntity> violation,
			ETokenType previousModifier) {
		return violation.getFirst().toString().toLowerCase() + " member `" 
									 + violation.getSecond().getName() + "` should not occur after " + 
									 previousModifier.toString().toLowerCase() +
									 " member. Expected order: " + getOrderString(MODIFIER_ORDER);
	}

	/**
	 * Selects class elements to get the ordering of access modifiers
	 * of their members. Returns a PairList consisting of the access
	 * modifier and the entity of its corresponding member. 
	 */
	protected PairList<ETokenType, ShallowEntity> getMembersVisibilityOrder(ShallowEntity classEntity)
			throws CheckException 
	{
		List<ShallowEntity> members = select(classEntity, getMemberXPathSelection());
		
		PairList<ETokenType, ShallowEntity> pairList = new PairList<>();
		for (ShallowEntity member : members) 
		{
			// Entries stay in the order select returns them, and execute depends on that order. A
			// member without a recognized leading modifier is added with null.
			pairList.add(getAccessModifierFromMember(member), member);
		}

		return pairList;
	}
	
	/**
	 * Returns the type of the first token of the given member if it is a
	 * recognized access modifier. Returns null otherwise.
	 */
	protected ETokenType getAccessModifierFromMember(ShallowEntity member)
	{
		List<IToken> tokens = member.ownStartTokens();
		// Only the first token of the member is considered
		if (tokens.size() > 0) 
		{
			// Only the first token counts, so a member written `static public` yields null.
			ETokenType firstType = tokens.get(0).getType();
			if (MODIFIER_ORDER.contains(firstType)) 
			{
				return firstType;
			}
		}
		return null;
	}

	/**
	 * Returns an XPath selection expression for class member entities of the language.
	 */
	protected String getMemberXPathSelection() {
		return "./ATTRIBUTE";
	}
	
	/**
	 * Returns an XPath selection expression for all class entities of the language.
	 */
	protected String getClassEntitiesXPath() {
		return "//TYPE[subtype('class')]";
	}
	
	/**
	 * Takes a list of {@link ETokenType} and formats it to a String by mapping
	 * the lower-cased {@link ETokenType#toString()} to all the list elements and
	 * joining them by comma.
	 */
	protected static String getOrderString(List<ETokenType> list)
	{
		// For example, [PUBLIC, PRIVATE] becomes "public, private".
		return list.stream().map(x -> x.toString().toLowerCase()).collect(Collectors.joining(", "));
	}
}
