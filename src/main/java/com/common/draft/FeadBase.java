package com.common.draft;

import com.common.draft.model.DataType;
import com.common.draft.model.MasterData;

/**
 * Implemented by the caller's entities. A DRAFT_BUSINESS row is logged under its category until
 * the draft of that category is published or cleared.
 */
public interface FeadBase {

    DataType dataType();

    int categoryType();

    /**
     * 0 means the row has no category of its own; a new row is then logged under its own key.
     */
    long categoryValue();

    /**
     * The master row that is logged UPDATE whenever this row changes, or null.
     */
    MasterData getMasterData();
}
