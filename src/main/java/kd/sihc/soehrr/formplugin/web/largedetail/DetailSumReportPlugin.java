/*
 * Shows a summarized large-detail report, built from several fill tasks, in a spreadsheet control
 * and lets the user move between its sheets, export it and import data into it. Before binding,
 * initData loads the stored workbook JSON, sends one batch of client commands, caches header data
 * and renders the active sheet's first detail page. Later pages arrive through spreadCallBack, and
 * sheet switches through propertyChanged; each render is followed by lockAllSheet. The page cache
 * holds the shared state: the ordered sheet numbers, the cached lock indexes, the list of rendered
 * sheets and an init marker that gates sheet-switch handling. Save, export and import are first
 * checked for permission and for a finished import.
 */
package kd.sihc.soehrr.formplugin.web.largedetail;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.limiter.impl.ConcurrencyLimiter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.SpreadClientInvoker;
import kd.sdk.sihc.soehrr.business.spread.command.CloseToolBtnCommand;
import kd.sdk.sihc.soehrr.business.spread.command.HideRbForConfigCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetActiveSheetCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetBtnVisCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetGCParamsCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetVirtualModeCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetWorkbookOptions4FillTaskCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SpreadBatchInvoker;
import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.enums.PageTypeEnum;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sihc.soebs.common.util.FormBizChangeUtils;
import kd.sihc.soehrr.business.application.report.ReportExportExcelService;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskCallBackHandler;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskHelper;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.domain.collecttask.SumTaskService;
import kd.sihc.soehrr.business.domain.largedetail.FillDetailRptCallBackHandler;
import kd.sihc.soehrr.business.domain.largedetail.LargeDetailRptService;
import kd.sihc.soehrr.business.domain.report.ReportQueryService;
import kd.sihc.soehrr.business.domain.rpttpl.RptSampleFormHelper;
import kd.sihc.soehrr.business.external.SystemParamExternalService;
import kd.sihc.soehrr.business.queryservice.CollectTaskQueryService;
import kd.sihc.soehrr.business.repository.PermissionRepository;
import kd.sihc.soehrr.common.entity.DetailFileData;
import kd.sihc.soehrr.common.enums.DetailSumPermitemEnum;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 明细汇总表处理插件
 */
public class DetailSumReportPlugin extends DetailRptSpreadBasePlugin {

	private final static Log LOG = LogFactory.getLog(DetailSumReportPlugin.class);
	private static final RepCacheService repCacheService = RepCacheService.ins();

	private static final ReportQueryService reportQueryService = new ReportQueryService();

	private static final CollectTaskQueryService COLLECTTASKQUERYSERVICE = new CollectTaskQueryService();
	private static final kd.sihc.soehrr.business.queryservice.ReportQueryService REPORT_QUERY_SERVICE =
			new kd.sihc.soehrr.business.queryservice.ReportQueryService();

	// 关闭时不计入业务变更的字段
	private static final String[] UN_CHANGED_PROPS = new String[] { "sheetcombo" };
	/**
	 * Helper bound to the soehrr_sumreports entity; it is used only to read a report's name by id
	 * for the caption and window title.
	 */
	private static final HRBaseServiceHelper soehrrSumreports =
			new HRBaseServiceHelper("soehrr_sumreports");
	private static final ReportExportExcelService REPORT_EXPORT_EXCEL_SERVICE = new ReportExportExcelService();
	/**
	 * Shared, stateless service that renders detail pages and prepares the page for a refresh;
	 * every page render in this plugin goes through it.
	 */
	private static final LargeDetailRptService LARGE_DETAIL_RPT_SERVICE = new LargeDetailRptService();

	@Override
	public void preOpenForm(PreOpenFormEventArgs event) {
		super.preOpenForm(event);
		BillShowParameter formShowParameter = (BillShowParameter) event.getFormShowParameter();

		// Any non-null value of this parameter means the form was opened from a list hyperlink;
		// only then is the caption replaced by the formatted report name.
		Object fromBillListHyperLinkClick =
				formShowParameter.getCustomParam("fromBillListHyperLinkClick");
		if (!Objects.isNull(fromBillListHyperLinkClick)) {
			// The primary key is cast straight to Long, so the show parameter must carry a Long id
			// on this path.
			Long pkId = (Long) formShowParameter.getPkId();
			DynamicObject sumReportInfo = soehrrSumreports.queryOne("id,name",
					new QFilter("id", "=", pkId));
			formShowParameter.setCaption(String.format(
					ResManager.loadKDString("已汇总报表-%s", "CollectTaskformPlugin_12",
							"sihc-soehrr-formplugin"),
					sumReportInfo.getString("name")));
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("filltaskpreviousstep", "filltasknextstep","export");
		this.addItemClickListeners("tbmain");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		initData();
	}

	@Override
	public void afterBindData(EventObject eventObject) {
		super.afterBindData(eventObject);
		// Marks the model unchanged after binding, so values written while the view is set up do
		// not count as user edits.
		getModel().setDataChanged(false);

		// -------任务状态为 D、E 时，不允许编辑---------------
		String collectStatus = getModel().getDataEntity(true).getString("collecttask.status");
		// Status codes D or E hide save and import; any other status, including an empty one, puts
		// the view into edit mode and enables name and description.
		if (HRStringUtils.isNotEmpty(collectStatus)
				&& Lists.newArrayList("D", "E").contains(collectStatus)) {
			this.getView().setVisible(false, "bar_save", "barimport");
		} else {
			// 修改要重新打开修改权限
			this.getView().setStatus(OperationStatus.EDIT);
			getView().setEnable(true, "name", "description");
			getView().setVisible(true, "bar_save", "barimport");
		}
	}


	/**
	 * 初始化数据
	 */
	private void initData() {
		// 有填报数据才去初始化
		String json = getModel().getDataEntity(true).getString("trepcontent_tag");
		// With no stored workbook JSON the method returns before any client command or cache
		// marker is set, so initCacheData4SumReport stays empty and propertyChanged ignores sheet
		// switches.
		if (StringUtils.isEmpty(json)) {
			return;
		}
		// 获取汇总任务id ，和填报任务list
		Long collectTaskId = this.getView().getFormShowParameter()
				.getCustomParam("collectTaskId");
		// The same fillTaskIds custom parameter is read again by showOrHiddenLabel and
		// getOrderSheetNumbers, so all three work on one list of fill tasks.
		List<Long> fillTaskIds = this.getView().getFormShowParameter()
				.getCustomParam("fillTaskIds");
		// 初始化数据
		FillTaskHelper.initEntrySpreadDataForSumReport(this.getView(), collectTaskId, fillTaskIds);

		// The stored JSON is loaded into the client spread first; the option commands are batched
		// after it.
		SpreadClientInvoker.invokeSetSpreadJsonMethod(getCliViProxy(), getSpreadKey(), json);
		SetGCParamsCommand setGCParamsCommand = new SetGCParamsCommand();
		SetWorkbookOptions4FillTaskCommand setWorkbookOptionsCommand =
				new SetWorkbookOptions4FillTaskCommand(false);
		CloseToolBtnCommand closeToolBtnCommand = new CloseToolBtnCommand();
		SetBtnVisCommand setBtnVisCommand = new SetBtnVisCommand(false);
		HideRbForConfigCommand hideCommand =
				new HideRbForConfigCommand(PageTypeEnum.FILLTASKVIEW.getNum());
		// The system parameter decides only whether CloseToolBtnCommand joins the batch; the other
		// four commands are sent in the same order either way.
		if (new SystemParamExternalService().isDislayToolbar(true)) {
			SpreadBatchInvoker
					.getInstance(getSpreadParam(), Lists.<SpreadCommand>newArrayList(setGCParamsCommand,
							setWorkbookOptionsCommand, setBtnVisCommand, hideCommand))
					.call();
		} else {
			SpreadBatchInvoker
					.getInstance(getSpreadParam(),
							Lists.<SpreadCommand>newArrayList(setGCParamsCommand, setWorkbookOptionsCommand,
									closeToolBtnCommand, setBtnVisCommand, hideCommand))
					.call();
		}

		// 缓存单据头主表数据
		FillTaskService.ins().initCacheData4SumReport(super.getSpreadParam(), fillTaskIds);
		// Init marker checked by propertyChanged; it is set only after the header cache is filled,
		// so sheet switches before this point do nothing.
		getPageCache().put("initCacheData4SumReport", "initCacheData4SumReport");

		// 设置上一步、下一步是否可操作
		String sheetCombo = (String) getModel().getValue("sheetcombo");
		FillTaskHelper.setEnableStep4FillTask(this.getView(), sheetCombo, getOrderSheetNumbers());

		// 设置图例内容
		if (HRStringUtils.isEmpty(getPageCache().get("legend"))) {
			RptSampleFormHelper.loadLegend4FillTask(this.getView());
		}

		// 设置sheetPage的可见性
		setSheetAndButtonShow();
		// 加载当前sheet页的虚拟模式
		SetVirtualModeCommand setVirtualModeCommand =
				new SetVirtualModeCommand(CallBackEnum.LOAD_NEXT_PAGE.getM());
		// Virtual mode is tied to the LOAD_NEXT_PAGE callback name, which spreadCallBack matches
		// to render the following detail pages.
		setVirtualModeCommand.invokeMethod(super.getSpreadParam());
		// 加载当前页同步的明细数据
		LARGE_DETAIL_RPT_SERVICE.renderSyncDetailPage(super.getSpreadParam(), null,
				getOrderSheetNumbers(), getActiveSheetName());
		// Resets the rendered-sheet list to just the active sheet, so a refresh starts tracking
		// again; for active sheet A the cache becomes "A;".
		getView().getPageCache().put("isFirstLoadSheets", getActiveSheetName() + ";");
		lockAllSheet();


		Object fromBillListHyperLinkClick = getView().getFormShowParameter().getCustomParam("fromBillListHyperLinkClick");
		// Hyperlink mode: export is shown, save is hidden, and name, number and description are
		// disabled.
		if (!Objects.isNull(fromBillListHyperLinkClick)) {
			getView().setVisible(Boolean.TRUE, new String[]{"export"});
			getView().setVisible(Boolean.FALSE, new String[]{"bar_save"});
			getView().setEnable(Boolean.FALSE, new String[] {"name", "number", "description"});
			BillShowParameter formShowParameter = (BillShowParameter) getView().getFormShowParameter();
			Long pkId = (Long) formShowParameter.getPkId();
			DynamicObject sumReportInfo = soehrrSumreports.queryOne("id,name", new QFilter("id", "=", pkId));
			// The window title uses the name read from the database by primary key, while the
			// caption below uses the model's name value.
			getView().setFormTitle(new LocaleString(String.format(
					ResManager.loadKDString("已汇总报表-%s", "CollectTaskformPlugin_12", "sihc-soehrr-formplugin"),
					sumReportInfo.getString("name"))));
			getView().getFormShowParameter().setCaption(String.format(
					ResManager.loadKDString("已汇总报表-%s", "CollectTaskformPlugin_12", "sihc-soehrr-formplugin"),
					getModel().getValue("name")));
		} else {
			getView().setVisible(Boolean.FALSE, new String[]{"export"});
			getView().setVisible(Boolean.TRUE, new String[]{"bar_save"});
		}

		// SheetLabel面板
		String time = String.valueOf(new Date().getTime());
		this.getView().getPageCache().put("data", time);
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("soehrr_emptyspread");
		parameter.getOpenStyle().setShowType(ShowType.InContainer);
		parameter.getOpenStyle().setTargetKey("empytspread");
		parameter.setPageId(this.getView().getPageId() + "emptyspread" + time);
		this.getView().showForm(parameter);

		// -------任务状态为 D、E 时，不允许编辑---------------
		String collectStatus = getModel().getDataEntity(true).getString("collecttask.status");
		// This status rule runs after the hyperlink branch, so its bar_save visibility is the one
		// that applies when initData ends.
		if (HRStringUtils.isNotEmpty(collectStatus)
				&& Lists.newArrayList("D", "E").contains(collectStatus)) {
			this.getView().setVisible(false, "bar_save", "barimport");
		} else {
			// 修改要重新打开修改权限
			this.getView().setStatus(OperationStatus.EDIT);
			getView().setEnable(true, "name", "description");
			getView().setVisible(true, "bar_save", "barimport");
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		// 操作是否有权限校验
		String permItemId = DetailSumPermitemEnum.getPermItemIdByOperateKey(operateKey);
		Pair<Boolean, String> permission =
				PermissionRepository.getInstance().checkOperatePermission("soehrr_sumreports", permItemId);
		if (!permission.getKey()) {
			getView().showErrorNotification(String.format(ResManager.loadKDString(
					"无“汇总报表”的“%s”权限，请联系管理员。", "DetailSumReportPlugin_0", "sihc-soehrr-formplugin"),
					permission.getRight()));
			args.setCancel(true);
			return;
		}

		// 数据导入未完成时，不允许保存、导出和导入
		if (!isImportSuccessFormDb() && ("save".equals(operateKey) || "export".equals(operateKey)
				|| "importexcel".equals(operateKey))) {
			getView().showTipNotification(
					ResManager.loadKDString("数据导入中，请稍后操作。", "FillTaskListPlugin_30", "sihc-soehrr-formplugin"));
			args.setCancel(true);
			return;
		}
	}

	/**
	 * File data handed back to this plugin is ignored.
	 */
	@Override
	public void returnFileData(List<DetailFileData> filesData) {

	}

	@Override
	public boolean isMoreThanMaxRowNum(int sheetIndex) {
		// The maximum-row check never applies to this form, whatever the sheet index.
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void spreadCallBack(SpreadCBackParam param) {
		String methodName = param.getMethodName();

		// Callbacks with no method name are dropped.
		if(HRStringUtils.isEmpty(methodName)){
			return;
		}
		// A next-page callback renders the next page of the active sheet, passing the callback
		// param through, and then locks the sheets again.
		if (CallBackEnum.LOAD_NEXT_PAGE.getM().equals(methodName)) {
			// 当前sheetPage加载完毕后，加载数据
			LARGE_DETAIL_RPT_SERVICE.renderSyncDetailPage(super.getSpreadParam(), param,
					getOrderSheetNumbers(), getActiveSheetName());
			lockAllSheet();
			return;
		}

		// Every other callback method goes to the shared fill-task handler, with this plugin
		// passed along.
		FillTaskCallBackHandler.ins().invokeMethod(methodName, param.getArg(), super.getSpreadParam(),
				this);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// Only changes to sheetcombo are handled, and only after initData has set its init marker.
		if ("sheetcombo".equals(name) && !HRStringUtils
				.isEmpty(getPageCache().get("initCacheData4SumReport"))) {
			// 设置sheetPage的可见性
			setSheetAndButtonShow();
			String isFirstLoadSheets = getView().getPageCache().get("isFirstLoadSheets");
			// 加载当前页同步的明细数据
			if (HRStringUtils.isEmpty(isFirstLoadSheets)
					|| !(";" + isFirstLoadSheets).contains(";" + getActiveSheetName() + ";")) {
				LARGE_DETAIL_RPT_SERVICE.renderSyncDetailPage(super.getSpreadParam(), null,
						getOrderSheetNumbers(), getActiveSheetName());
				getView().getPageCache().put("isFirstLoadSheets",
						isFirstLoadSheets + getActiveSheetName() + ";");
			}
			// Locking runs on every sheet switch, whether or not a page was rendered.
			lockAllSheet();
		}

	}


	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Button button = (Button) evt.getSource();
		String key = button.getKey();
		// The two key checks are independent, and keys other than the two step buttons are left to
		// the base class.
		if ("filltaskpreviousstep".equals(key)) {
			FillDetailRptCallBackHandler.previousStep(getSpreadParam());
		}
		if ("filltasknextstep".equals(key)) {
			FillDetailRptCallBackHandler.nextStep(getSpreadParam());
		}
	}


	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// A successful save needs no extra handling here.
		if ("save".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			// 保存成功后无需额外处理
		} else if ("export".equals(operateKey)
				&& afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			// Export holds a named concurrency limiter; try-with-resources releases it on every
			// exit, including the early return below.
			try (ConcurrencyLimiter limiter =
					ConcurrencyLimiter.acquire("REPORT_EXPORT_LIMIT", "BIGDETAIL-SUMREPORT-EXPORT")) {
				// The file name is the localized report name plus today's date in yyyyMMdd form,
				// joined by an underscore.
				String fileName = String.join("_",
						((OrmLocaleValue) getModel().getValue("name")).getLocaleValue(),
						LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
				// 获得spread视图json数据
				String json = getModel().getDataEntity(true).getString("trepcontent_tag");
				if (StringUtils.isEmpty(json)) {
					return;
				}
				// The record's own id is used to load the soehrr_sumlargedetail object with the
				// same id.
				long fillTaskId = getModel().getDataEntity().getLong("id");
				// 获得明细
				HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("soehrr_sumlargedetail");
				QFilter idFilter = new QFilter("id", "=", fillTaskId);
				DynamicObject task = serviceHelper.loadDynamicObject(idFilter);
				DynamicObjectCollection entryEntity = task.getDynamicObjectCollection("fileentryentity");
				// Groups the file entries by template number; entries with numbers T1, T1 and T2
				// give T1 with two entries and T2 with one.
				Map<String, List<DynamicObject>> detilFiles = entryEntity.stream().collect(
						Collectors.groupingBy(entry -> entry.getString("rpttplnum")));
				REPORT_EXPORT_EXCEL_SERVICE.exportExcel(json, detilFiles, super.getSpreadParam(), this.getView(), fileName, getSpreadKey());
			} catch (Exception exception) {
				LOG.error("DetailSumReportPlugin export error", exception);
				getView().showTipNotification(
						ResManager.loadKDString("超过大明细汇总表并发数限制（10），请稍后再试。", "CollectTaskPlugin_38", "sihc-soehrr-formplugin"));
			}
		} else if (HRStringUtils.equals("importexcel", operateKey)
				&& afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			// Opens the import dialog as a modal, passing the record id as a string, the spread
			// key, the entity name and a file name built like the export one.
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("soehrr_importexcel");
			parameter.getOpenStyle().setShowType(ShowType.Modal);

			long fillTaskId = getModel().getDataEntity().getLong("id");
			parameter.getCustomParams().put("filltaskid", String.valueOf(fillTaskId));
			parameter.getCustomParams().put("spreadkey", getSpreadKey());
			parameter.getCustomParams().put("pagenumber", "soehrr_sumlargedetail");
			// The close callback id is matched in closedCallBack, which triggers a refresh.
			parameter.setCloseCallBack(new CloseCallBack(this, "afterimportexcel"));
			// 设置弹窗文件名称
			String fileName = String.join("_",
					((OrmLocaleValue) getModel().getValue("name")).getLocaleValue(),
					LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
			parameter.getCustomParams().put("fileName", fileName);
			getView().showForm(parameter);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// A refresh runs only when the import dialog returned data; closing it with no data leaves
		// the view as it is.
		if (HRStringUtils.equals("afterimportexcel", closedCallBackEvent.getActionId())
				&& Objects.nonNull(closedCallBackEvent.getReturnData())) {
			this.refresh();
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// The base class has already run before these two calls set the skip flag and mark
		// business changes on the data entity.
		e.setSkipNoField(true);
		DynamicObject dataEntity = getModel().getDataEntity();
		FormBizChangeUtils.setBizChanged(dataEntity, UN_CHANGED_PROPS);
	}

	/**
	 * 根据当前的sheetName来设置按钮的是否可用
	 */
	private void setSheetAndButtonShow() {
		// 当前所展示的sheet页面名称
		final String activeSheetName = getActiveSheetName();
		LOG.info("log5 current sheet name {} ", activeSheetName);
		// 根据配置维度的排序所显示的sheet的集合
		final List<String> orderSheetNames = getOrderSheetNumbers();
		// Finds the position of the active sheet in the configured order; if no match is found,
		// index stays 0 and the sheet is treated as the first one.
		int index = 0;
		for (int i = 0; i < orderSheetNames.size(); i++) {
			if (activeSheetName.equals(orderSheetNames.get(i))) {
				index = i;
			}
		}
		// 当前默认的展示的sheet页名称
		final SheetManager sheetManager = super.getSheetData();
		// 刷新区域
		if (Objects.nonNull(sheetManager)) {
			sheetManager.selectSheet(activeSheetName);
			sheetManager.setSheetCache(this.getView());
		}
		// 显示或隐藏区域的label
		showOrHiddenLabel(activeSheetName);
		SetActiveSheetCommand setActiveSheetCommand = new SetActiveSheetCommand(activeSheetName);
		setActiveSheetCommand.invokeMethod(super.getCliViProxy(), super.getSpreadKey());
		// With three sheets and index 2, previous is enabled and next is disabled; with one sheet
		// or none, both step buttons and the combo are disabled.
		if (orderSheetNames.size() <= 1) {
			this.getView().setEnable(Boolean.FALSE, new String[] {"filltaskpreviousstep"});
			this.getView().setEnable(Boolean.FALSE, new String[] {"filltasknextstep"});
			this.getView().setEnable(Boolean.FALSE, new String[] {"sheetcombo"});
		} else {
			this.getView().setEnable(Boolean.TRUE, new String[] {"sheetcombo"});
			if (index == 0) {
				this.getView().setEnable(Boolean.FALSE, new String[] {"filltaskpreviousstep"});
				this.getView().setEnable(Boolean.TRUE, new String[] {"filltasknextstep"});
			} else if (index == orderSheetNames.size() - 1) {
				this.getView().setEnable(Boolean.TRUE, new String[] {"filltaskpreviousstep"});
				this.getView().setEnable(Boolean.FALSE, new String[] {"filltasknextstep"});
			} else {
				this.getView().setEnable(Boolean.TRUE, new String[] {"filltaskpreviousstep"});
				this.getView().setEnable(Boolean.TRUE, new String[] {"filltasknextstep"});
			}
		}
	}


	private String getActiveSheetName() {
		DynamicObject dy = getModel().getDataEntity(true);
		LOG.info("log1 current sheet name {} ", dy.getString("sheetcombo"));
		// The combo value is a sheet number, compared with the entries returned by
		// getOrderSheetNumbers.
		return dy.getString("sheetcombo");
	}

	/**
	 * 根据表名称来显示区域是否可见
	 *
	 * @param activeSheetName
	 */
	private void showOrHiddenLabel(String activeSheetName) {
		// 先隐藏所有区域面板
		for (AreaSettingEnum areaSettingEnum : AreaSettingEnum.values()) {
			// Hides every area panel first, so only the areas of the current sheet are shown again
			// below.
			getView().setVisible(Boolean.FALSE, "containflex" + areaSettingEnum.getValue());
		}

		LOG.info("log7 current sheet name {} ", activeSheetName);
		List<Long> fillTaskIds =
				getView().getFormShowParameter().getCustomParam("fillTaskIds");
		DynamicObject rptTplByFillTask =
				reportQueryService.getRptTplByFillTasks(fillTaskIds, activeSheetName);
		LOG.info("log8 rptTplByFillTask {}", rptTplByFillTask);
		// With no template for this sheet, both period labels are hidden and the method returns
		// before any area panel is shown again.
		if (HRObjectUtils.isEmpty(rptTplByFillTask)) {
			// 隐藏年和区间Label值
			getView().setVisible(Boolean.FALSE, "labelap");
			getView().setVisible(Boolean.FALSE, "labelapyear");
			return;
		} else {
			getView().setVisible(Boolean.TRUE, "labelap");
			getView().setVisible(Boolean.TRUE, "labelapyear");
		}
		// 是否周期报表
		boolean isCycrpt = false;
		// Whether the report is cyclical is read from the first fill task's report only, and stays
		// false when that query returns nothing.
		DynamicObject[] reportInfo =
				REPORT_QUERY_SERVICE.queryReportByFillTask(fillTaskIds.get(0).longValue());
		if (reportInfo.length > 0) {
			DynamicObject rptClass = reportInfo[0].getDynamicObject("reportclassify");
			isCycrpt = rptClass.getBoolean("iscycrpt");
		}

		// 获取模板的年度和所属期间
		String year = rptTplByFillTask.getString("year");
		if (isCycrpt) {
			String beLongPeriodName = rptTplByFillTask.getDynamicObject("belongperiod").getString("name");
			// 设置界面的年，和区间
			Label labelapYear = getView().getControl("labelapyear");
			Label labelap = getView().getControl("labelap");
			labelapYear.setText(String.format(
					ResManager.loadKDString("%s年", "FillTaskPlugin_2", "sihc-soehrr-formplugin"), year));
			labelap.setText(beLongPeriodName);
		} else {
			// 隐藏年和区间Label值
			getView().setVisible(Boolean.FALSE, "labelap");
			getView().setVisible(Boolean.FALSE, "labelapyear");
		}
		// 根据sheet表获取其区域的缓存对象

		List<ReportCacheDto> reportCacheDtos = FillTaskHelper.getAreaDataBySheet(super.getSpreadParam());
		LOG.info("log10  reportCacheDtos.size {}",
				reportCacheDtos.isEmpty() ? 0 : reportCacheDtos.size());

		if (!reportCacheDtos.isEmpty()) {
			CacheObjInvoker invokerByName = super.getSheetData().getInvokerByName(getActiveSheetName());
			List<AreaSettingDto> totalSummary =
					repCacheService.getExistAreaByType(invokerByName, AreaSettingEnum.TOTAL_SUMMARY);
			for (ReportCacheDto reportCacheDto : reportCacheDtos) {

				if ((reportCacheDto instanceof AreaSettingDto)) {
					AreaSettingDto areaSettingDto = (AreaSettingDto) reportCacheDto;
					// 显示区域
					AreaSettingEnum areaSetting = areaSettingDto.getAreaSetting();
					// CAL areas stay hidden whenever the active sheet has any TOTAL_SUMMARY area;
					// every other area setting found gets its panel shown.
					if (areaSetting == AreaSettingEnum.CAL && HRCollUtil.isNotEmpty(totalSummary)) {
						continue;
					}
					getView().setVisible(Boolean.TRUE, "containflex" + areaSetting.getValue());
				}
			}

		}
	}

	/**
	 * 初始化、加载下一页与切换sheet页时调用，锁定所有sheet页
	 */
	private void lockAllSheet() {
		List<Integer> indexNums = new ArrayList<>(16);

		// The first call builds indexes 0 to n-1 from the ordered sheets, for example [0,1,2] for
		// three sheets, caches them as JSON and disables the attachment panel; later calls reuse
		// the cached list.
		if (Objects.isNull(getPageCache().get("cache_indexs"))) {
			// 获得页面所有sheet页的索引值并缓存
			getView().setEnable(Boolean.FALSE, new String[] {"attachmentpanelap"});
			List<String> orderSheetNames = getOrderSheetNumbers();
			// 预设初始长度，减少扩容
			indexNums = IntStream.range(0, orderSheetNames.size()).boxed()
					.collect(Collectors.toCollection(() -> Lists.newArrayListWithCapacity(orderSheetNames.size())));
			getPageCache().put("cache_indexs", JSONArray.toJSONString(indexNums));
		} else {
			indexNums = JSONArray.parseArray(getPageCache().get("cache_indexs"), Integer.class);
		}
		// The indexes are sent to the client under the key "si" in a single batch lock call.
		Map<String, List<Integer>> lockSheetMap = Collections.singletonMap("si", indexNums);
		// 将索引值传到前端进行批量锁。
		SpreadClientInvoker.invokeLockSheetMethod(this.getCliViProxy(), this.getSpreadKey(),
				lockSheetMap);
	}

	/**
	 * 跳转到采集任务详情界面
	 */
	private void showDataReportTaskPage() {
		// Reads the collect task referenced by the current record to build the caption of the task
		// detail page.
		Long taskId = ((DynamicObject) getModel().getValue("collecttask")).getLong("id");
		DynamicObject dynamicObject = COLLECTTASKQUERYSERVICE.getCollectTask(taskId);
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setFormId("soehrr_clcttaskdet");
		// The page id combines the task id and the global session id, so each task gets one page
		// id per session.
		formShowParameter.setPageId("soehrr_clcttaskdet" + taskId + RequestContext.get().getGlobalSessionId());
		formShowParameter.setCaption(ResManager.loadKDString("采集任务详情-", "CollectTaskListPlugin_0",
				"sihc-soehrr-formplugin") + dynamicObject.getString("name"));
		formShowParameter.setCustomParam("id", taskId);
		formShowParameter.setCustomParam("fromSumReports", "fromSumReports");
		this.getView().showForm(formShowParameter);
	}

	/**
	 * 获取按照配置的sheet顺序排列的所有明细sheet集合
	 */
	private List<String> getOrderSheetNumbers() {
		// The ordered sheet numbers are computed once per page and then read from the big-object
		// cache.
		String rpttplNumberAndNames = getPageCache().getBigObject("getCollectRpttplNumberAndNames");
		if (StringUtils.isEmpty(rpttplNumberAndNames)) {
			Long solutionId = this.getView().getFormShowParameter().getCustomParam("collectTaskId");
			List<Long> fillTaskIds =
					this.getView().getFormShowParameter().getCustomParam("fillTaskIds");
			List<Pair<String, String>> rpttplSheetNumberAndNames =
					CollectTaskService.ins().getCollectRpttplNumberAndNames(solutionId, fillTaskIds);
			// Only the pair keys, the sheet numbers, are kept; pairs (T1, Staff) and (T2, Pay) are
			// stored as ["T1","T2"].
			rpttplNumberAndNames = JSONArray.toJSONString(rpttplSheetNumberAndNames
					.stream().map(pair -> pair.getKey()).collect(Collectors.toList()));
			getPageCache().putBigObject("getCollectRpttplNumberAndNames", rpttplNumberAndNames);
		}
		return JSONArray.parseArray(rpttplNumberAndNames).toJavaList(String.class);
	}


	private void refresh() {
		// 前置准备工作
		LARGE_DETAIL_RPT_SERVICE.beforePageRefresh(getView(), getOrderSheetNumbers());
		// 重新加载数据
		initData();
	}
	/**
	 * 从DB查询数据是否已导入完成
	 *
	 * @return true 已导入完成，false 未完成
	 */
	private boolean isImportSuccessFormDb() {
		return SumTaskService.ins().isImportSuccess(this.getPkId());
	}

	/**
	 * 获取当前单据主键
	 *
	 * @return 单据id
	 */
	private long getPkId() {
		// Reads the id from the data entity without forcing a reload.
		return getModel().getDataEntity().getLong("id");
	}

}
