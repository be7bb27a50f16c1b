/*
 * Drives the cycle collect task bill form: it sets defaults when the form opens, checks and gates
 * toolbar operations, reacts to field edits and routes dialog results back into the model. On a
 * new bill, opening tries to default the dispatch unit to the current user's company. On an
 * existing bill, opening rebuilds every fill-object row's fill units from the configured execution
 * units. Confirmation results for report classification, period type, large-report and dispatch
 * unit changes either apply the change or restore the previous value. The restore uses page cache
 * keys such as oldClass, oldcycperiodtype, oldLargeDetil and oldUnit, and sets a matching cancel
 * flag.
 */
package kd.sihc.soehrr.formplugin.web.cyclecollecttask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sihc.soebs.business.queryservice.MsgTemplateQueryService;
import kd.sihc.soebs.common.util.FormBizChangeUtils;
import kd.sihc.soebs.common.util.GenerateFormShowParamUtils;
import kd.sihc.soehrr.business.application.report.CollectTaskApplicationService;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskFormService;
import kd.sihc.soehrr.business.domain.cyccollecttask.CycCollService;
import kd.sihc.soehrr.common.enums.CycleCollectTaskEnum;
import kd.sihc.soehrr.common.utils.SoeHrrPageUtils;

/**
 * @description 周期采集任务单插件
 */
public class CycleCollectTaskFormPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {

	/**
	 * Instance helper for the general collect task logic: company lookup, configured execution
	 * units, the fill-unit F7, dispatch unit changes and fast auto-fill visibility.
	 */
	private CollectTaskFormService collectTaskService = new CollectTaskFormService();

	/**
	 * Helper for the cycle-specific logic; entry visibility, period date entries, report templates
	 * and most close callbacks go through it.
	 */
	private CycCollService cycCollService = new CycCollService();

	/**
	 * Shared across instances; used only by beforeF7Select to load message templates for the
	 * user's permitted orgs.
	 */
	private static final MsgTemplateQueryService MSG_TEMPLATE_QUERY_SERVICE = new MsgTemplateQueryService();

	/**
	 * Used only while opening a new bill, to read the user's admin-org permissions on the collect
	 * task dispatch unit.
	 */
	private static final CollectTaskApplicationService collectTaskApplicationService = new CollectTaskApplicationService();

	/**
	 * Only beforeSaveDoOp uses this second CollectTaskFormService instance, to build the
	 * required-field tips.
	 */
	private static final CollectTaskFormService COLLECT_TASK_FORM_SERVICE = new CollectTaskFormService();


	/**
	 * Registers this plugin as the F7 listener on both the fillunits and msgtemplate controls, so
	 * both selections reach beforeF7Select, which branches on the property name.
	 */
	@Override
	public void registerListener(final EventObject e) {
		super.registerListener(e);
		final BasedataEdit fillUnits = this.getView().getControl("fillunits");
		fillUnits.addBeforeF7SelectListener(this);
		final BasedataEdit msgTem = this.getControl("msgtemplate");
		msgTem.addBeforeF7SelectListener(this);
	}

	/**
	 * 打开表单事件
	 *
	 * @param evt 事件参数
	 */
	@Override
	public void beforeBindData(final EventObject evt) {
		super.beforeBindData(evt);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// New bill: the large-report and fast auto-fill switches are hidden and forced to false
		// before any default is chosen.
		if (OperationStatus.ADDNEW == formShowParameter.getStatus()) {
			this.getView().setVisible(Boolean.FALSE, "islarge", "isfastautofill");
			this.getModel().setValue("islarge", Boolean.FALSE);
			this.getModel().setValue("isfastautofill", Boolean.FALSE);
			// The dispatch unit defaults to the company of the current user's position, but only
			// when the user may administer that company.
			DynamicObject mainEmpPosOrgRel = collectTaskService.getCompanyByCurrentUserId();
			if (null != mainEmpPosOrgRel && mainEmpPosOrgRel.containsProperty("company")){
				DynamicObject company = mainEmpPosOrgRel.getDynamicObject("company");
				if (!HRObjectUtils.isEmpty(company)){
					long companyId = company.getLong("id");
					// Permission is read against the soehrr_collecttask entity and its disunit
					// field, scoped by the check-right app id the form was opened with.
					AuthorizedOrgResult userAdminOrgs = collectTaskApplicationService.getUserAdminOrgs("soehrr_collecttask", "disunit", this.getView().getFormShowParameter().getCheckRightAppId());
					if (!HRObjectUtils.isEmpty(userAdminOrgs)){
						// After the default company is applied, the distribute-date entry setup,
						// button control and fast auto-fill defaulting further down still run.
						if (userAdminOrgs.isHasAllOrgPerm()){
							this.getModel().setValue("disunit", companyId);
							this.getModel().setDataChanged(false);
						}else{
							// Without all-org permission, the company must be in the permitted id
							// list. For example, company 100 with permitted orgs [100, 200] is
							// applied; company 300 falls through and the dispatch unit stays
							// empty.
							List<Long> hasPermOrgs = userAdminOrgs.getHasPermOrgs();
							if (hasPermOrgs.contains(companyId)){
								this.getModel().setValue("disunit", companyId);
								this.getModel().setDataChanged(false);
							}
						}
					}
				}
			}
			// With or without a default company, the large switch is hidden again and the form is
			// marked unchanged.
			this.getView().setVisible(Boolean.FALSE, "islarge");
			this.getModel().setValue("islarge", Boolean.FALSE);
			this.getModel().setDataChanged(false);
		} else {
			//编辑状态下按配置的执行单位重置填报单位
			this.cycCollService.isShowIsLarge4EditStatus(this.getView());
			// Existing bill: each fill-object row's fill units are cleared and refilled from the
			// configured execution units. If no units are configured, every row is left with no
			// fill units.
			List<DynamicObject> configExeUnits = collectTaskService.getConfigExeUnit(getView(), "soehrr_cyccollecttask");
			DynamicObjectCollection entrys = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("taskfillobjs");
			if (HRCollUtil.isNotEmpty(entrys)) {
				for (int index = 0; index < entrys.size(); index++) {
					DynamicObjectCollection fillUnits = entrys.get(index).getDynamicObjectCollection("fillunits");
					fillUnits.clear();
					if (HRCollUtil.isNotEmpty(configExeUnits)){
						configExeUnits.forEach(dynamicObject ->
						{
							DynamicObject fillUnit = fillUnits.addNew();
							// Each added subentry row holds the referenced unit under fbasedataid.
							fillUnit.set("fbasedataid", dynamicObject);
						});
					}
				}
			}
		}

		// 初始化周期采集分录控制关闭分录
		this.cycCollService.initDistributeDateEntry(this.getView());
		//编辑状态页面按钮控制
		SoeHrrPageUtils.setViewEditAfterOperation(this.getView());
		//对已分发单据页所的按钮进行控制显示
		this.cycCollService.showDisAndEnable(this.getView());
		//计划跳转过来显示
		if (HRStringUtils.equals("soehrr_cyccollschdetail",this.getView().getFormShowParameter().getCustomParam("soursepage"))){
			this.getView().setVisible(false,"bar_enable","bar_enablesave");

		}

		//快速自动填报字段
		boolean autoFillVisible = collectTaskService.setFastAutoFillVisible(this.getView());
		//快速自动填报字段
		if (autoFillVisible && OperationStatus.ADDNEW == formShowParameter.getStatus()){
			this.getView().getModel().setValue("isfastautofill",autoFillVisible);
		}
		// After all the default and entry changes above, each fill-object row's removed-items
		// state is set to false. The model is then marked unchanged, so closing right after
		// opening is not seen as an unsaved edit.
		DynamicObjectCollection taskfillobjs = this.getModel().getDataEntity().getDynamicObjectCollection("taskfillobjs");
		for (DynamicObject taskfillobj : taskfillobjs) {
			taskfillobj.getDataEntityState().setRemovedItems(false);
		}
		// 初始化不置为脏数据
		this.getModel().setDataChanged(false);
	}


	@Override
	public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		final FormOperate source = (FormOperate) args.getSource();
		final String operateKey = source.getOperateKey();
		// Adding reports needs both the report classification and the period type; if either is
		// empty, a tip is shown and the operation is cancelled.
		if ("addreport".equals(operateKey)) {
			// 判断报表分类和周期类型是否为空
			if (!HRObjectUtils.isEmpty(this.getModel().getValue("reportclassify"))
					&& !HRObjectUtils.isEmpty(this.getModel().getValue("cycperiodtype")))
			{
				this.collectTaskService.openAddReportF7FormCyc(this, this.getView());
			} else {
				// 给用户提示
				this.getView().showTipNotification(ResManager.loadKDString("请选择“报表分类”和“周期类型”。",
								"CycleCollectTaskFormPlugin_1", "sihc-soehrr-formplugin", new Object[0]));
				args.setCancel(true);
			}
		} else if ("batchsettingdate".equals(operateKey)) {
			// Batch date setting is cancelled only when the month, quarter, half-year, year and
			// n-period entries are all empty. One non-empty entry is enough to open the batch
			// dialog.
			if (HRCollUtil.isEmpty(this.getView().getModel().getDataEntity(true)
					.getDynamicObjectCollection("monthentry"))
					&& HRCollUtil.isEmpty(this.getView().getModel().getDataEntity(true)
							.getDynamicObjectCollection("quarterentity"))
					&& HRCollUtil.isEmpty(this.getView().getModel().getDataEntity(true)
							.getDynamicObjectCollection("halfyearentity"))
					&& HRCollUtil.isEmpty(this.getView().getModel().getDataEntity(true)
							.getDynamicObjectCollection("yearentity"))
					&& HRCollUtil.isEmpty(this.getView().getModel().getDataEntity(true)
							.getDynamicObjectCollection("nentity"))) {
				this.getView().showTipNotification(ResManager.loadKDString("暂无需设置的数据。",
						"CycleCollectTaskFormPlugin_2", "sihc-soehrr-formplugin", new Object[0]));
				args.setCancel(true);
			} else {
				this.cycCollService.openBatchSetDateEntry(this, this.getView());
			}
		} else if ("save".equals(operateKey)) {
			// For save, beforeSaveDoOp cancels the operation itself on failure, so its return
			// value is not needed here.
			this.beforeSaveDoOp(args);
		} else if (("enablesave".equals(operateKey) ||
				   "enable".equals(operateKey)) &&
				   !this.beforeSaveDoOp(args)) {
			args.setCancel(true);
		}
	}


	/**
	 * 保存前校验必填字段
	 */
	private Boolean beforeSaveDoOp(BeforeDoOperationEventArgs args){
		// Both field tips are sent every time, with a flag saying whether the field is filled, so
		// a tip raised on an earlier attempt is updated once the value is entered.
		FieldTip numberTip = COLLECT_TASK_FORM_SERVICE.getFieldTip(ResManager.loadKDString("值不能为空", "CollectTaskPlugin_3", "sihc-soehrr-formplugin", new Object[0]),
				"number", !HRObjectUtils.isEmpty(getModel().getValue("number")));
		getView().showFieldTip(numberTip);
		FieldTip disUnitTip = COLLECT_TASK_FORM_SERVICE.getFieldTip(ResManager.loadKDString("值不能为空", "CollectTaskPlugin_3", "sihc-soehrr-formplugin", new Object[0]),
				"disunit", !HRObjectUtils.isEmpty(getModel().getValue("disunit")));
		getView().showFieldTip(disUnitTip);
		if (HRObjectUtils.isEmpty(getModel().getValue("number")) ||
				HRObjectUtils.isEmpty(getModel().getValue("disunit"))) {
			args.setCancel(true);
			return false;
		}
		//选择快速自动填报时，校验填报开始日期
		boolean isFastAutoFill = this.getView().getModel().getDataEntity(true).getBoolean("isfastautofill");
		// With fast auto-fill, only the entry on the currently selected tab is checked. The tab
		// maps to a CycleCollectTaskEnum, which gives the grid name and the field prefix.
		if (isFastAutoFill){
			Tab tab = this.getView().getControl("tabap");
			String currentTab = tab.getCurrentTab();
			CycleCollectTaskEnum taskEnum = CycleCollectTaskEnum.getByTab(currentTab);
			EntryGrid entryGrid = this.getView().getControl(taskEnum.getEntryName());
			DynamicObject[] entryDyData = entryGrid.getEntryData().getDataEntitys();
			for (int i = 0; i < entryDyData.length; i++) {
				// The field names are the prefix plus dataendtimeval and the prefix plus
				// startdateval; the literal pieces join to dataendtimeval.
				Date realEndDataTime = entryDyData[i].getDate(CycleCollectTaskEnum.getByTab(currentTab).getFieldPrefix() + "dataendtime" + "val");
				Date realStartDataTime = entryDyData[i].getDate(CycleCollectTaskEnum.getByTab(currentTab).getFieldPrefix() + "startdateval");
				// A row fails only when its fill start is strictly before its data end; an equal
				// date passes and a row without either date is skipped. The first failing row
				// cancels the operation.
				if (realStartDataTime != null && realEndDataTime != null && realStartDataTime.before(realEndDataTime)){
					this.getView().showTipNotification(ResManager.loadKDString("填报开始日期必须晚于数据截止日期。",
							"CycleCollectTaskFormPlugin_3", "sihc-soehrr-formplugin", new Object[0]));
					args.setCancel(true);
					return false;
				}
			}
		}

		// The display entry's deadlines are copied into the distribution dates only after every
		// check has passed, so a rejected save leaves the entity untouched.
		DynamicObject cycCollectTask = this.getModel().getDataEntity(true);
		//保存前赋值示例分录的填报截止日期
		cycCollService.setShowEntryToDisDate(cycCollectTask);
		return true;
	}



	@Override
	public void afterDoOperation(final AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// 已分发才有的按钮控制
		this.cycCollService.showDisAndEnable(this.getView());
		if ("save".equals(args.getOperateKey())) {
			this.cycCollService.initDistributeDateEntry(this.getView());
		} else if ("deleteentry".equals(args.getOperateKey())) {
			// 删除分录后，重新设置控制分录的可见性
			this.cycCollService.initDistributeDateEntry(this.getView());
		} else if ("enable".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
			// 启用成功打开报表采集计划详情页
			this.cycCollService.initDistributeDateEntry(this.getView());
			showCyccollschDetail();
		} else if ("enablesave".equals(args.getOperateKey())) {
			if (args.getOperationResult().isSuccess()) {
				// 启用成功打开报表采集计划详情页
				this.cycCollService.initDistributeDateEntry(this.getView());
				showCyccollschDetail();
			}
			OperationResult operationResult = args.getOperationResult();
			List<ValidateResult> validateResultList = operationResult.getValidateResult().getValidateErrors();
			List<String> errorMsgList = validateResultList.stream().flatMap(validateError -> validateError.getAllErrorInfo().stream().map(OperateInfo::getMessage)).collect(Collectors.toList());
			errorMsgList.removeIf(message -> message.contains("front"));
			if(1 == errorMsgList.size()){
				getView().showTipNotification(errorMsgList.get(0));
			}else if (!errorMsgList.isEmpty()){
				String number = this.getModel().getDataEntity().getString("number");
				String title = ResManager.loadKDString("“%s”启用失败",  "CycleCollectTaskFormPlugin_7", "sihc-soehrr-formplugin",new Object[]{number});
				FormShowParameter showParameter = GenerateFormShowParamUtils.generateBosOperationResultFormShowParam(title, errorMsgList, false);
				getView().showForm(showParameter);
			}
			// Suppresses the platform's default result message, since the messages were already
			// shown above.
			args.getOperationResult().setShowMessage(false);
			// Still inside the enable-save branch, the current bill number is recycled through the
			// code rule service when the enable-save failed; a saved bill keeps its number. An empty
			// object of this form's entity is passed.
			if (!args.getOperationResult().isSuccess()) {
				String metaNumber = this.getView().getEntityId();
				HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(metaNumber);
				DynamicObject emptyBill = serviceHelper.generateEmptyDynamicObject();
				CodeRuleServiceHelper.recycleNumber(metaNumber,emptyBill,null,this.getModel().getDataEntity().getString("number"));
			}
		}
		//计划跳转过来显示
		if (HRStringUtils.equals("soehrr_cyccollschdetail",this.getView().getFormShowParameter().getCustomParam("soursepage"))){
			this.getView().setVisible(false,"bar_enable","bar_enablesave");

		}

	}

	/**
	 * Opens the collect schedule detail page in a new main tab, captioned with a fixed prefix plus
	 * the task name, passing this bill's primary key as id and isEnable true. It then closes the
	 * current form.
	 */
	private void showCyccollschDetail() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setFormId("soehrr_cyccollschdetail");
		formShowParameter.setCaption(
				ResManager.loadKDString("周期采集方案-", "CycleCollectTaskFormPlugin_0", "sihc-soehrr-formplugin", new Object[0])
						+ this.getModel().getDataEntity(true).getString("name"));
		formShowParameter.setCustomParam("id", this.getModel().getDataEntity(true).getPkValue());
		formShowParameter.setCustomParam("isEnable", true);
		this.getView().showForm(formShowParameter);
		this.getView().close();
	}


	/**
	 * 填报单位、消息模板：F7基础资料数据过滤
	 */
	@Override
	public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
		final String propertyName = beforeF7SelectEvent.getProperty().getName();
		// The fill-unit F7 list parameters are built entirely by the collect task service for this
		// form's entity.
		if ("fillunits".equals(propertyName)) {
			this.collectTaskService.setFillUnitsShowParameter(beforeF7SelectEvent, this, this.getView(),
					this.getView().getEntityId());
		}
		//消息模板过滤
		if (HRStringUtils.equals("msgtemplate", propertyName)){
			//先查询符合组织权限的消息模板
			List<Long> userOrgFilter = getUserOrgFilter();
			List<Long> tempIds = new ArrayList<>(16);
			if (userOrgFilter!=null){
				// The base data filter for soebs_msgtemplate is built from the permitted org ids,
				// and the query is then made with a fixed numeric argument.
				QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("soebs_msgtemplate",userOrgFilter,true);
				DynamicObject[] result = MSG_TEMPLATE_QUERY_SERVICE.queryMsgTemplate(qFilter,4010L);
				tempIds = Arrays.stream(result).map(res -> res.getLong("id")).collect(Collectors.toList());
			}
			QFilter qFilter = new QFilter("id", "in", tempIds);
			// The id filter is added to the F7's custom filters, so only the collected template
			// ids are offered.
			beforeF7SelectEvent.getCustomQFilters().add(qFilter);
		}
	}

	/**
	 * Returns the current user's permitted org ids from the permission service (all orgs when the
	 * user holds every org), or null when no result comes back.
	 */
	private List<Long> getUserOrgFilter(){
		HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), true);
		if (!Objects.isNull(result)){
			// 拥有全部组织权限时不列出权限组织，取全部组织
			return result.hasAllOrgPerm() ? Arrays.stream(new HRBaseServiceHelper("bos_adminorg").query("id", null))
					.map(org -> org.getLong("id")).collect(Collectors.toList()) : result.getHasPermOrgs();
		}
		return null;
	}





	@Override
	public void propertyChanged(final PropertyChangedArgs evt) {
		final String fieldName = evt.getProperty().getName();
		// 报表分类变化事件
		if ("reportclassify".equals(fieldName)) {
			this.cycCollService.reportClassifyChangeHandler(evt, this.getView(), this);
		} else if ("disunit".equals(fieldName)) {
			this.collectTaskService.disUnitChangeHanlder(evt, this.getView(), this);
		}
		// This is a separate if chain, so it is checked even after the branches above. Choosing a
		// template sets ismsg and stores its id as JSON in msgcontent_tag, e.g. template 42 gives
		// {"id":42}. Clearing the template sets ismsg false.
		if ("msgtemplate".equals(fieldName)) {
			if(Objects.nonNull(this.getModel().getDataEntity(true).get("msgtemplate"))){
				this.getModel().setValue("ismsg",true);
				final DynamicObject dataEntity = this.getModel().getDataEntity(true);
				final DynamicObject msgTem = dataEntity.getDynamicObject("msgtemplate");
				String msgContent = JSON.toJSONString(new JSONObject().fluentPut("id", msgTem.getLong("id")));
				this.getModel().setValue("msgcontent_tag", msgContent);
			}else{
				this.getModel().setValue("ismsg", false);
			}

		} else if ("cycperiodtype".equals(fieldName)) {
			// 周期分发状态和周期类型同步做修改
			if (null != this.getModel().getValue("cycperiodtype")) {
				long cycperiodtypeId = ((DynamicObject) this.getModel().getValue("cycperiodtype")).getLong("id");
				this.cycCollService.initDistributeDateEntryByProperChange(this.getView(), cycperiodtypeId);
			}
			this.cycCollService.reportPeriodChangeHandler(evt, this.getView(), this);
		} else if ("islarge".equals(fieldName)) {
			// 报表分类变更后清空填报对象并重设默认报表模板
			if (HRStringUtils.isNotEmpty(this.getPageCache().get("reportclasschange"))) {
				getPageCache().remove("reportclasschange");
				this.getModel().deleteEntryData("taskfillobjs");
				DynamicObject reportClassify = (DynamicObject) this.getModel().getValue("reportclassify");
				this.cycCollService.setDefaultRptTpl(reportClassify, this.getView());
				return;
			}
			this.cycCollService.isLargeChangeHandler(evt, this.getView(), this);
		}
		
    }



	@Override
	public void confirmCallBack(final MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		// Yes on the classification change: the flag is put in the page cache before isShowIsLarge
		// runs. If that call changes islarge, propertyChanged then takes the flagged shortcut.
		// Fast auto-fill is set to its returned visibility.
		if ("changeReportClass".equals(mbce.getCallBackId())) {
			if (mbce.getResult() == MessageBoxResult.Yes) {
				this.getPageCache().put("reportclasschange", "true");
				this.getModel().deleteEntryData("taskfillobjs");
				DynamicObject reportClassify = (DynamicObject) this.getModel().getValue("reportclassify");
				this.cycCollService.setDefaultRptTpl(reportClassify, this.getView());
				this.cycCollService.isShowIsLarge(this.getView());
				this.getPageCache().remove("reportclasschange");
				//快速自动填报字段
				boolean fastAutoFillVisible = collectTaskService.setFastAutoFillVisible(this.getView());
				this.getView().getModel().setValue("isfastautofill", fastAutoFillVisible);
			} else {
				// No: the cancel flag is set and the previous classification id, read from the
				// page cache, is written back; that write raises a new change event.
				final String rptClassifyId = this.getPageCache().get("oldClass");
				this.getPageCache().put("flag", "cancel");
				this.getModel().setValue("reportclassify", Long.parseLong(rptClassifyId));
			}
		}
		// The period type change follows the same pattern: Yes clears the fill objects and resets
		// the template; No writes back oldcycperiodtype under the flag_cycperiodtype cancel flag.
		if ("changeperiodtype".equals(mbce.getCallBackId())) {
			if (mbce.getResult() == MessageBoxResult.Yes) {
				this.getModel().deleteEntryData("taskfillobjs");
				DynamicObject reportClassify = (DynamicObject) this.getModel().getValue("reportclassify");
				this.cycCollService.setDefaultRptTpl(reportClassify, this.getView());
				this.cycCollService.isShowIsLarge(this.getView());
			} else {
				final String cycPeriodTypeId = this.getPageCache().get("oldcycperiodtype");
				this.getPageCache().put("flag_cycperiodtype", "cancel");
				this.getModel().setValue("cycperiodtype", Long.parseLong(cycPeriodTypeId));
			}
		}
		// For the large-report change, No sets flag_islarge and writes the opposite of the cached
		// oldLargeDetil text: the text "true" writes false, and anything else writes true.
		if ("changeLarge".equals(mbce.getCallBackId())) {
			if (mbce.getResult() == MessageBoxResult.Yes) {
				this.getModel().deleteEntryData("taskfillobjs");
				DynamicObject reportClassify = (DynamicObject) this.getModel().getValue("reportclassify");
				this.cycCollService.setDefaultRptTpl(reportClassify, this.getView());
			} else {
				final String isLarge = this.getPageCache().get("oldLargeDetil");
				this.getPageCache().put("flag_islarge", "cancel");
				if (HRStringUtils.equals("true", isLarge)) {
					this.getModel().setValue("islarge", false);
				} else {
					this.getModel().setValue("islarge", true);
				}
			}
		}else if ("changeDisUnit".equals(mbce.getCallBackId())) {
			if(mbce.getResult() == MessageBoxResult.Yes){
				// Yes on the dispatch unit change: each fill-object row gets the configured
				// execution units, as when an existing bill opens, or null fill units when none
				// are configured. The rows are changed on the entity directly, so the grid is
				// refreshed explicitly afterwards.
				List<DynamicObject> configExeUnits = collectTaskService.getConfigExeUnit(this.getView(),"soehrr_cyccollecttask");
				DynamicObjectCollection taskFillObjEntry = this.getModel().getEntryEntity("taskfillobjs");
				if (!configExeUnits.isEmpty()) {
					for (DynamicObject dynamicObject : taskFillObjEntry) {
						DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("fillunits");
						dynamicObjectCollection.clear();
						configExeUnits.forEach(fillUnitObj -> {
							DynamicObject fillUnit = dynamicObjectCollection.addNew();
							fillUnit.set("fbasedataid", fillUnitObj);
						});
					}
				}else{
					for (DynamicObject dynamicObject : taskFillObjEntry) {
						dynamicObject.set("fillunits",  null);
					}
				}
				this.getView().updateView("taskfillobjs");
			}else{
				// No: the cancel flag is set and the previous dispatch unit id from oldUnit is
				// restored.
				this.getPageCache().put("flag","cancel");
				this.getModel().setValue("disunit", Long.parseLong(this.getPageCache().get("oldUnit")));
			}
		}
	}



	@Override
	public void closedCallBack(final ClosedCallBackEvent ccbe) {
		super.closedCallBack(ccbe);
		final String actionId = ccbe.getActionId();
		// Dialog results are routed by action id. reportUnit and fillunits go to different
		// services. After reports are added, the distribute-date entries are rebuilt so they match
		// the new rows.
		if ("reportUnit".equals(actionId)) {
			this.cycCollService.fillUnitsCloseCallBackHandler(ccbe, this.getView());
		} else if ("addreport".equals(actionId)) {
			this.cycCollService.addReportCloseCallBackHandler(ccbe, this.getView());
			this.cycCollService.initDistributeDateEntry(this.getView());
		} else if ("fillunits".equals(actionId)) {
			this.collectTaskService.fillUnitsCloseCallBackHandler(ccbe, this.getView());
		} else if ("batchsettingdate".equals(actionId)) {
			this.cycCollService.batchSetDateHandler(ccbe, this.getView());
		}
	}


	/**
	 * 关闭页面事件
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent evt) {
		super.beforeClosed(evt);
		// Before closing, the four unprefixed date fields, and the same four names with each
		// CycleCollectTaskEnum prefix, are passed to FormBizChangeUtils.setBizChanged on the
		// current entity.
		FormBizChangeUtils.setBizChanged(this.getModel().getDataEntity(true), "startdateval", "enddateval", "dataendtimeval", "datastarttimeval");
		for (CycleCollectTaskEnum cycEnum : CycleCollectTaskEnum.values()) {
			final String fieldPrefix = cycEnum.getFieldPrefix();
			FormBizChangeUtils.setBizChanged(this.getModel().getDataEntity(true), fieldPrefix + "startdateval", fieldPrefix + "enddateval", fieldPrefix + "dataendtimeval", fieldPrefix + "datastarttimeval");
    	}

    }


}
