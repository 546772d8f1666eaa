/*
 * Drives a picker form that lists operations in the entry grid "entryentity" with a boolean check
 * column "ischeck", and returns the checked ones to the parent form. afterCreateNewData builds one
 * row per operation from the "context" custom parameter and pre-checks rows whose Id appears in
 * the "value" parameter. For an entity whose dev type is "2", rows whose operation extension
 * carries a "network" prop are stored as zero-based row indices in the page cache key
 * "lock_cache". Grid binding, select-all and row clicks all read that cache, so those rows cannot
 * be toggled. On "btnok" the checked rows become NetCtrlOperation maps plus an alias, are returned
 * to the parent, and the form closes.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.designer.property.alias.NetCtrlOperationConverter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridColAllCheckedEvent;
import kd.bos.form.control.events.EntryGridColAllCheckedListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.extensible.ExtElement;
import kd.bos.metadata.extensible.Item;
import kd.bos.metadata.extensible.Prop;

public class MultiOperationSelectPlugin extends AbstractFormPlugin implements EntryGridBindDataListener, EntryGridColAllCheckedListener, RowClickEventListener {

	private static final String ENTRY_KEY = "entryentity";

	private static final String OPERATION_KEY = "OperationKey";

	private static final String FCODE = "fcode";
	/**
	 * Compared with the entity metadata's dev type; row locking happens only when the two are
	 * equal.
	 */
	private static final String IS_EXT = "2";
	private static final String  IS_CHECK="ischeck";

	@Override
	public void initialize() {
		// Registers "btnok" so that click() receives its event.
		addClickListeners(new String[] { "btnok" });
		EntryGrid entryGrid = getControl(ENTRY_KEY);
		entryGrid.addDataBindListener(this);
		entryGrid.addColAllCheckedListener(this);
		entryGrid.addRowClickListener(this);
	}
	// 扩展实体中已做网控扩展的操作行，记录到缓存中以锁定勾选
	private void lockExtensibleEntryRow(){
		// The "itemId" custom parameter is used as the id of the entity metadata to read.
		String entityId = (String)this.getView().getFormShowParameter().getCustomParam("itemId");
		EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readMeta(entityId, MetaCategory.Entity);
		String devType = entityMetadata.getDevType();
		if (IS_EXT.equals(devType)) {
			List<ExtElement> bizExtElements = entityMetadata.getExtElements();
			List<Item> bizOpnExt = new ArrayList<>(10);
			if (bizExtElements != null && !bizExtElements.isEmpty()) {
				for (ExtElement extElement : bizExtElements) {
					if ("Operation".equals(extElement.getType())) {
						// Each matching element replaces the list, so if there are several
						// "Operation" elements, only the last one's items are used.
						bizOpnExt = extElement.getItems();
					}
				}
			}
			if (bizOpnExt != null && !bizOpnExt.isEmpty()) {
				List<String> lockIds = new ArrayList<>(10);
				for (Item item : bizOpnExt) {
					for (Prop prop : item.getProps()) {
						// An item is locked when any of its props has the id "network". A repeated
						// id only adds a duplicate, which the later contains check tolerates.
						if ("network".equals(prop.getId())) {
							lockIds.add(item.getId());
						}
					}
				}
				if (!lockIds.isEmpty()) {
					List<Integer> lockRows = new ArrayList<>(10);
					DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_KEY);
					for (DynamicObject dynamicObject : entryEntity) {
						String opId = dynamicObject.getString("fid");
						Integer row = (Integer)dynamicObject.get("seq");
						for (String id : lockIds) {
							if (id.equals(opId)) {
								// seq is one-based, while setEnable, getValue and the click row
								// are zero-based. For example, seq 3 is stored as row 2.
								lockRows.add(row - 1);
							}
						}
					}
					// When no row matches, nothing is written to the cache.
					if (!lockRows.isEmpty()) {
						getPageCache().put("lock_cache", SerializationUtils.toJsonString(lockRows));
					}
				}
			}
		}
	}
	// 字段绑定前置操作
	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		// The lock list is rebuilt on every bind, so the cache is filled before it is read below.
		lockExtensibleEntryRow();

		DynamicObjectCollection dynamicObjects = getModel().getEntryEntity(ENTRY_KEY);
		if (dynamicObjects == null) {
			return;
		}
		String lock_cache = getPageCache().get("lock_cache");
		// With no locks, the method returns early, so no cell is disabled and the check column is
		// not fixed.
		if (StringUtils.isBlank(lock_cache)){
			return;
		}
		List<Integer> lockList = SerializationUtils.fromJsonString(lock_cache, List.class);
		for (Integer row : lockList) {
			// Disables only the "ischeck" cell of each locked row; the other cells are untouched.
			this.getView().setEnable(Boolean.FALSE,row,IS_CHECK);
		}
		EntryGrid entryGrid = this.getView().getControl(ENTRY_KEY);
		entryGrid.setColumnProperty("ischeck","isFixed",Boolean.TRUE);

	}

	// 创建新数据
	@Override
	public void afterCreateNewData(EventObject e) {

		// Only the first map of the context list is read. An empty list leaves the grid with no
		// rows.
		List<Map<String, Object>> ctx = (List)this.getView().getFormShowParameter().getCustomParam("context");
		if(ctx.isEmpty()) {
			return;
		}
		List<Map<String, Object>> operations = (List<Map<String, Object>>)ctx.get(0).get("Operations");
		// 设置分录行数
		IDataModel model = this.getModel();
		// Creates one row per operation. rows[i] holds the index of the i-th new row, which the
		// loop below fills in the same order.
		int[] rows = model.batchCreateNewEntryRow(ENTRY_KEY, operations.size());
		// 设置值
		Set<String> operationSet = new HashSet<String>();
		Object values = this.getView().getFormShowParameter().getCustomParam("value");
		// If "value" is not a list, no row starts checked.
		if(values instanceof List) {
			List<Map<String, Object>> operationChecks = (List<Map<String, Object>>)values;
			operationChecks.forEach(op -> {
				operationSet.add((String)op.get("Id"));
			});
		}

		// 默认绑定已勾选的操作
		int i = 0;
		for (Map<String,Object> op:operations){
			model.setValue("fid", op.get("Id"), rows[i]);
			model.setValue("fcode", op.get("Key"), rows[i]);
			model.setValue("fname", op.get("Name"), rows[i]);
			model.setValue("ftype", op.get("OperationType"), rows[i]);
			// A row starts checked when its operation Id is among the Ids in "value".
			boolean isCheck = operationSet.contains(op.get("Id"));
			model.setValue("ischeck",isCheck,rows[i]);
			i ++;
		}
		// Brings the header check box in line with the initial row values.
		markColumnSelectAllStatus("ischeck");

		EntryGrid grid = this.getView().getControl(ENTRY_KEY);
		grid.setColumnProperty("ischeck", "filter", false);
		grid.setColumnProperty("ischeck", "sort", false);
	}

	@Override
	public void click(EventObject evt) {
		if ("btnok".equals(((Control)evt.getSource()).getKey())) {

			// 返回操作信息
			Map<String, Object> para = new HashMap<>(16);
			// Echoes the caller's itemId, metaType and propertyName so the parent can tell which
			// property the result belongs to.
			para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
			para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
			para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));

			List<Map<String,Object>> operations = new ArrayList<>(10);

			DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_KEY);
			// The set keeps rows in grid order and ignores duplicates.
			Set<Integer> checkRows= new LinkedHashSet<>(16);
			for (DynamicObject dynamicObject : entryEntity) {
				Integer row = (Integer)dynamicObject.get("seq") - 1;
				boolean isCheck = dynamicObject.getBoolean("ischeck");
				if (isCheck){
					checkRows.add(row);
				}
			}

			IDataModel model = getModel();
			// checkRows keeps grid order, so the returned operations and the alias follow it.
			for (Integer row : checkRows) {
				Map<String,Object> op = new HashMap<String,Object>();
				String id = (String)model.getValue("fid", row);
				// A row with a blank fid gets a newly created Uuid16 id.
				op.put("Id", StringUtils.isBlank(id) ? Uuid16.create().toString() : id);
				op.put("_Type_", "NetCtrlOperation");
				op.put("GroupId", "default_netctrl");
				op.put("OperationKey", model.getValue("fcode", row));
				// Key carries the same value as OperationKey, which is the row's fcode.
				op.put("Key", op.get("OperationKey"));
				operations.add(op);
			}

			para.put("value", operations);
			// 转换为操作别名
			para.put("alias", new NetCtrlOperationConverter().convert(operations));
			getView().returnDataToParent(para);
			getView().close();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String columnName = e.getProperty().getName();
		// Each change recomputes the header state of the changed column only.
		markColumnSelectAllStatus(columnName);
	}

	/**
	 * Clears the header box of the given column, or of every boolean column when the name is null,
	 * then re-checks those whose every row is true. For example, with ischeck values true, true,
	 * false the column is dropped at the false row, so its header stays unchecked.
	 */
	private void markColumnSelectAllStatus(String columnName){
		//获取表格数据
		DynamicObjectCollection cols = getModel().getEntryEntity(ENTRY_KEY);
		EntryProp entryProp = (EntryProp)getModel().getDataEntityType().findProperty(ENTRY_KEY);
		// A ConcurrentHashMap lets the loop below remove keys while forEach is iterating.
		// HashMap.forEach would throw ConcurrentModificationException here.
		Map<String, String> allCheckedCol = new ConcurrentHashMap<>();
		//判断字段类型
		for (IDataEntityProperty prop : entryProp.getDynamicCollectionItemPropertyType().getProperties()) {
			if (prop instanceof BooleanProp) {
				allCheckedCol.put(prop.getName(), prop.getName());
			}
		}
		//执行全选控制
		for (Map.Entry<String,String> ctlKey:allCheckedCol.entrySet()) {
			if (columnName != null) {
				if (columnName.equals(ctlKey.getKey())) {
					this.setGridColAllValue(ENTRY_KEY, columnName, Boolean.FALSE);
				}
			}else {
				this.setGridColAllValue(ENTRY_KEY, ctlKey.getKey(), Boolean.FALSE);
			}
		}

		for (DynamicObject dym : cols) {
			allCheckedCol.forEach((k, v) -> {
				// Row values are read under the lower-cased property name.
				if (!dym.getBoolean(k.toLowerCase())) {
					allCheckedCol.remove(k);
				}
			});
		}

		// Without this guard, an empty grid would keep every boolean column in the map and mark
		// all of them as fully checked.
		if (cols.size() > 0) {
			for (Map.Entry<String, String> ctlKey : allCheckedCol.entrySet()) {
				this.setGridColAllValue(ENTRY_KEY, ctlKey.getKey(), Boolean.TRUE);
			}
		}
	}
	/**
	 * Sends a client-side call that sets only the header check box of colKey. Row values in the
	 * model are not changed.
	 */
	private void setGridColAllValue(String entryGrid, String colKey, boolean checked) {
		IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
		Map<String, Object> ret = new HashMap<>(2);
		ret.put("c", colKey);
		ret.put("v", checked);
		clientViewProxy.invokeControlMethod(entryGrid, "setGridColAllValue", new Object[] {ret});
	}

	@Override
	public void entryGridColAllChecked(EntryGridColAllCheckedEvent e) {
		// The default handling is cancelled and the rows are written here instead, so that locked
		// rows can be skipped.
		e.setCancel(true);
		EntryGrid entryGrid = getControl(ENTRY_KEY);
		int startIndex = 0;
		int endIndex = entryGrid.getModel().getEntryRowCount(ENTRY_KEY);
		String lock_cache = getPageCache().get("lock_cache");
		List<Integer> rows = null;
		if (!StringUtils.isBlank(lock_cache)) {
			rows = SerializationUtils.fromJsonString(lock_cache, List.class);
		}
		// Values are set between beginInit and endInit. The grid is then refreshed with
		// updateView, and the header state is set directly from the event.
		this.getModel().beginInit();

		if (rows != null) {
			for (int i = startIndex; i < endIndex; i++) {
				// Locked row indices are skipped, so they keep their current value.
				if (!rows.contains(i)) {
					boolean oldValue = (boolean)this.getModel().getValue(e.getColKey(), i);
					// Only rows whose value differs from the requested state are written.
					if (oldValue != e.isChecked()) {
						this.getModel().setValue(e.getColKey(), e.isChecked(), i);
					}
				}
			}
		}else {
			for (int i = startIndex; i < endIndex; i++) {
				boolean oldValue = (boolean)this.getModel().getValue(e.getColKey(), i);
				if (oldValue != e.isChecked()) {
					this.getModel().setValue(e.getColKey(), e.isChecked(), i);
				}
			}
		}

		this.getModel().endInit();
		this.getView().updateView(ENTRY_KEY);
		// The header takes the requested state even when locked rows differ. For example,
		// select-all on with a locked unchecked row still shows the header as checked.
		this.setGridColAllValue(ENTRY_KEY, e.getColKey(), e.isChecked());
	}
	//单击行切换勾选状态，锁定行除外
	@Override
	public void entryRowClick(RowClickEvent evt) {

		 // Read on every click, so a missing cache means no row is locked.
		 String lock_cache = getPageCache().get("lock_cache");
		 List<Integer> lockList = new ArrayList<>(10);
		 if (!StringUtils.isBlank(lock_cache)) {
			  lockList = SerializationUtils.fromJsonString(lock_cache, List.class);
		}

		int row = evt.getRow();
		// Clicks on locked rows are ignored, matching the disabled cells set during binding.
		if(lockList.contains(row)) {
			return;
		}
		// A negative row index does not point at a data row, so nothing is toggled.
		if (row<0){
			return;
		}
		boolean isCheck = (boolean)this.getModel().getValue("ischeck",row);
		// Flips the row's check state, so each click on an unlocked row alternates it.
		if (isCheck) {
			this.getModel().setValue("ischeck",Boolean.FALSE,row);
		}else {
			this.getModel().setValue("ischeck",Boolean.TRUE,row);
		}

	}
}
