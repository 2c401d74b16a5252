-- Seed of the business-server replacement, order entry: orders saved by the order screens, the members'
-- contacts (shippers and consignees), and print templates that carry the addresses.
-- Table lms_order: the scans area keeps its own order table for queryOrderListForPda.
CREATE TABLE lms_order (id VARCHAR(32) PRIMARY KEY, client_id VARCHAR(32), order_no VARCHAR(50), order_date TIMESTAMP,
  status VARCHAR(3), status_name VARCHAR(20), created_by VARCHAR(50), created_time TIMESTAMP,
  origin_station_id VARCHAR(32), origin_station_name VARCHAR(100), trx_station_id VARCHAR(32), trx_station_name VARCHAR(100),
  dest_station_id VARCHAR(32), dest_station_name VARCHAR(100), pickup_man_id VARCHAR(32), customer_id VARCHAR(32), item_id VARCHAR(32),
  origin_location_id VARCHAR(32), origin_party_id VARCHAR(32), origin_contact_id VARCHAR(32), origin_party_name VARCHAR(100),
  origin_contact_name VARCHAR(50), origin_phones VARCHAR(100), origin_province_id VARCHAR(6), origin_province_name VARCHAR(50),
  origin_city_id VARCHAR(6), origin_city_name VARCHAR(50), origin_district_id VARCHAR(6), origin_district_name VARCHAR(50),
  origin_region_id VARCHAR(6), origin_region_name VARCHAR(100), origin_location_name VARCHAR(200),
  dest_location_id VARCHAR(32), dest_party_id VARCHAR(32), dest_contact_id VARCHAR(32), dest_party_name VARCHAR(100),
  dest_contact_name VARCHAR(50), dest_phones VARCHAR(100), dest_province_id VARCHAR(6), dest_province_name VARCHAR(50),
  dest_city_id VARCHAR(6), dest_city_name VARCHAR(50), dest_district_id VARCHAR(6), dest_district_name VARCHAR(50),
  dest_region_id VARCHAR(6), dest_region_name VARCHAR(100), dest_location_name VARCHAR(200),
  cargo_name VARCHAR(100), pack_qty DECIMAL(10,2), pack_mode VARCHAR(10), pack_mode_name VARCHAR(20),
  gross_weight DECIMAL(12,3), volume DECIMAL(12,3), description VARCHAR(500), cust_doc_no VARCHAR(50),
  freight_amt DECIMAL(12,2), other_amt DECIMAL(12,2), insurance_value DECIMAL(12,2), insurance_amt DECIMAL(12,2),
  agent_amt DECIMAL(12,2), agent_fee DECIMAL(12,2), pickup_amt DECIMAL(12,2), delivery_amt DECIMAL(12,2),
  total_amt DECIMAL(12,2), prepaid_amt DECIMAL(12,2), balance_amt DECIMAL(12,2), return_amt DECIMAL(12,2),
  arrival_amt DECIMAL(12,2), deduct_agent_amt DECIMAL(12,2),
  settle_type VARCHAR(3), settle_type_name VARCHAR(20), cust_doc_type VARCHAR(3), cust_doc_type_name VARCHAR(20),
  dest_service VARCHAR(3), dest_service_name VARCHAR(20), origin_service VARCHAR(3), origin_service_name VARCHAR(20),
  CONSTRAINT idx_order_no UNIQUE (client_id, order_no));

-- relation_type consigner (发货人) or consignee (收货人); owner = the member (username) who keeps it
CREATE TABLE my_contacts (contact_id VARCHAR(32) PRIMARY KEY, client_id VARCHAR(32), owner VARCHAR(50),
  relation_type VARCHAR(20), relation_type_name VARCHAR(20), name VARCHAR(50), phones VARCHAR(100),
  province_id VARCHAR(6), province_name VARCHAR(50), city_id VARCHAR(6), city_name VARCHAR(50),
  district_id VARCHAR(6), district_name VARCHAR(50), region_id VARCHAR(6), region_name VARCHAR(100),
  geo_full_name VARCHAR(150), location_name VARCHAR(200));

INSERT INTO my_contacts VALUES
 ('7001', '1001', 'zhangsan', 'consigner', '发货人', '陈一', '13811110001', '440000', '广东省', '440300', '深圳市',
  '440305', '南山区', '440305', '深圳市.南山区', '广东省深圳市南山区', '科技园科苑路8号'),
 ('7002', '1001', 'zhangsan', 'consigner', '发货人', '林二', '13811110002', '440000', '广东省', '440300', '深圳市',
  '440304', '福田区', '440304', '深圳市.福田区', '广东省深圳市福田区', '华强北路1号'),
 ('7003', '1001', 'zhangsan', 'consignee', '收货人', '黄三', '13922220003', '310000', '上海市', '310100', '上海市',
  '310115', '浦东新区', '310115', '上海市.浦东新区', '上海市上海市浦东新区', '张江路100号'),
 ('7004', '1001', 'zhangsan', 'consignee', '收货人', '周四', '13922220004', '440000', '广东省', '440100', '广州市',
  '440106', '天河区', '440106', '广州市.天河区', '广东省广州市天河区', '天河路200号'),
 ('7005', '1001', 'lisi', 'consignee', '收货人', '吴五', '13922220005', '440000', '广东省', '440300', '深圳市',
  '440303', '罗湖区', '440303', '深圳市.罗湖区', '广东省深圳市罗湖区', '东门路5号');

-- order and label templates with the addresses (template_type 01 = order, 02 = label)
INSERT INTO templates VALUES
 ('1203', '1001', '速达地址托运单', '01', '{"width":100,"height":150,
  "lines":[{"line_width":2,"x1":0,"y1":20,"x2":100,"y2":20}],
  "items":[{"code":"order_no_barcode","font_size":3,"x":5,"y":5,"format":"CODE128"},
   {"code":"order_no","font_size":3,"x":60,"y":5},
   {"code":"origin_contact_name","font_size":3,"x":5,"y":25},{"code":"origin_phones","font_size":3,"x":40,"y":25},
   {"code":"origin_location_name","font_size":3,"x":5,"y":32},
   {"code":"dest_contact_name","font_size":3,"x":5,"y":45},{"code":"dest_phones","font_size":3,"x":40,"y":45},
   {"code":"dest_location_name","font_size":3,"x":5,"y":52},
   {"code":"cargo_name","font_size":3,"x":5,"y":65},{"code":"pack_qty","font_size":3,"x":40,"y":65},
   {"code":"total_amt","font_size":3,"x":60,"y":65},{"code":"total_amt_cn","font_size":3,"x":5,"y":72}]}'),
 ('1204', '1001', '速达地址标签', '02', '{"width":75,"height":50,
  "items":[{"code":"order_no","font_size":3,"x":3,"y":2,"format":"CODE128"},
   {"code":"order_no","font_size":4,"x":3,"y":14},
   {"code":"dest_location_name","font_size":3,"x":3,"y":22},
   {"code":"dest_contact_name","font_size":3,"x":3,"y":30},
   {"code":"pack_qty","font_size":3,"x":3,"y":38},{"code":"qty_txt","font_size":3,"x":12,"y":38}]}');
