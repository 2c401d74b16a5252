-- Seed of the business-server replacement, message and problem-parcel area (MessageServices): pushed
-- messages and problem parcels with their replies, for tenant 1001 (user zhangsan, org 2002 南山分部; lisi, org 2003 福田分部).

-- pushed messages per receiving org. msg_type 0 normal, 3 urge (催单); from_type 2 head office,
-- 3 site, 4 point to point; read_flag 0 unread, 1 read
CREATE TABLE push_msg_log (id VARCHAR(32) PRIMARY KEY, client_id VARCHAR(32), recv_org_id VARCHAR(32),
  msg_type VARCHAR(2), from_type VARCHAR(2), from_org_id VARCHAR(32), from_org_name VARCHAR(100),
  title VARCHAR(200), content CLOB, created TIMESTAMP, read_flag VARCHAR(1));
-- problem parcels (问题件) and their replies (parent_id = the parcel's id). status 00 registered, not
-- yet sent to the receiving org; 10 sent; 20 closed. Not the table of api.ScanService/commitExceptions.
CREATE TABLE exception_info (id VARCHAR(32) PRIMARY KEY, client_id VARCHAR(32), parent_id VARCHAR(32),
  order_no VARCHAR(32), exp_type_name VARCHAR(50), handle_org_id VARCHAR(32), recv_org_id VARCHAR(32),
  recv_org_name VARCHAR(100), status VARCHAR(2), description VARCHAR(1000), handle_date TIMESTAMP,
  handle_user VARCHAR(50));

INSERT INTO push_msg_log VALUES
 ('7001', '1001', '2002', '3', '3', '2003', '福田分部', '催单：SZ20240101 请尽快揽件', '客户来电催促运单 SZ20240101 的揽件，请今天内上门。', TIMESTAMP '2024-05-20 09:10:00', '0'),
 ('7002', '1001', '2002', '3', '3', '2003', '福田分部', '催单：SZ20240102 请尽快派送', '<p>运单 SZ20240102 已到站两天，收货人催促派送。</p>', TIMESTAMP '2024-05-19 16:20:00', '1'),
 ('7003', '1001', '2002', '3', '3', '2003', '福田分部', '催单：SZ20240103 回单未返', '运单 SZ20240103 的回单尚未返回，请跟进。', TIMESTAMP '2024-05-18 11:00:00', '0'),
 ('7004', '1001', '2002', '0', '2', '2001', '速达物流总部', '端午节期间收派安排', '端午节期间各网点正常收派，请合理安排人员。', TIMESTAMP '2024-05-20 08:00:00', '0'),
 ('7005', '1001', '2002', '0', '2', '2001', '速达物流总部', '新版价格表生效通知', '<p>新版价格表自6月1日起生效。</p><p>请各网点知悉。</p>', TIMESTAMP '2024-05-17 10:00:00', '1'),
 ('7006', '1001', '2002', '0', '2', '2001', '速达物流总部', '安全生产月活动', '六月为安全生产月，请组织学习。', TIMESTAMP '2024-05-16 10:00:00', '0'),
 ('7007', '1001', '2002', '0', '2', '2001', '速达物流总部', '系统升级公告', '本周六凌晨系统升级，期间暂停下单。', TIMESTAMP '2024-05-15 10:00:00', '1'),
 ('7008', '1001', '2002', '0', '3', '2003', '福田分部', '福田分部中转车次调整', '福田至南山中转车改为每日两班。', TIMESTAMP '2024-05-19 09:00:00', '0'),
 ('7009', '1001', '2002', '0', '3', '2003', '福田分部', '借用周转箱', '请明日归还借用的周转箱20个。', TIMESTAMP '2024-05-14 15:00:00', '1'),
 ('7010', '1001', '2002', '0', '3', '2003', '福田分部', '交接单据补签', '5月13日交接单据缺少签字，请补签。', TIMESTAMP '2024-05-13 15:00:00', '0'),
 ('7011', '1001', '2002', '0', '4', '2003', '福田分部 李四', '明天的大件货', '明天有三件大件货到南山，请预留车辆。', TIMESTAMP '2024-05-20 10:30:00', '0'),
 ('7012', '1001', '2002', '0', '4', '2003', '福田分部 李四', '收到，谢谢', '货已收到，谢谢配合。', TIMESTAMP '2024-05-12 18:00:00', '1'),
 ('7013', '1001', '2003', '0', '2', '2001', '速达物流总部', '福田分部例会通知', '周一上午九点例会。', TIMESTAMP '2024-05-20 08:30:00', '0');

INSERT INTO exception_info VALUES
 ('8001', '1001', NULL, 'SZ20240201', '破损', '2002', '2003', '福田分部', '10', '外包装破损，内件待核实。', TIMESTAMP '2024-05-18 14:05:00', 'zhangsan'),
 ('8002', '1001', NULL, 'SZ20240202', '短少', '2002', '2001', '速达物流总部', '00', '到件少一件。', TIMESTAMP '2024-05-19 09:30:00', 'zhangsan'),
 ('8003', '1001', NULL, 'SZ20240203', '错发', '2003', '2002', '南山分部', '10', '应发浦东，误发南山。', TIMESTAMP '2024-05-17 16:45:00', 'lisi'),
 ('8004', '1001', NULL, 'SZ20240204', '延误', '2003', '2002', '南山分部', '00', '尚未发出的登记。', TIMESTAMP '2024-05-16 08:00:00', 'lisi'),
 ('8005', '1002', NULL, 'SH20240205', '破损', '2102', '2101', '东方快运上海公司', '10', '另一客户的问题件。', TIMESTAMP '2024-05-18 10:00:00', 'zhangsan'),
 ('8011', '1001', '8001', 'SZ20240201', '破损', '2003', '2002', '南山分部', '10', '已联系收件人，核实后回复。', TIMESTAMP '2024-05-18 15:00:00', 'lisi'),
 ('8012', '1001', '8001', 'SZ20240201', '破损', '2002', '2003', '福田分部', '10', '收件人确认内件完好。', TIMESTAMP '2024-05-18 17:20:00', 'zhangsan');
