/*
 * Builds Java source text for calling one remote service. The output has three parts: a documented
 * method that drives UnionAPI through start, per-field set calls, send and per-field reads into a
 * Recv; getter/setter pairs for the Recv side; and a JUnit test that calls the method. The
 * constructor takes the service code array, and setInput and setOutput append (type, name,
 * comment) triples to six parallel lists. Each *GenerateCode method walks those lists to fill one
 * placeholder of a format template, and getGeneratorCode runs the whole sequence and joins the
 * three parts in order.
 */
package com.dalrevex.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ServiceGenerator {
	/**
	 * Index 0 is the service code used in the method name, the api.start argument and the test
	 * name; index 1 is printed only as the description after it in the generated Javadoc. Every
	 * generator reads index 0, so a null or empty array makes them throw.
	 */
	private String[] serviceCode; //服务名称，值为数组
	/**
	 * The three IN lists stay index-aligned because setInput appends to all three together, and
	 * loops stop at the shorter list they read. Nothing clears them, so a second getGeneratorCode
	 * call on one instance repeats the earlier fields.
	 */
	private final List<String> INdomains = new ArrayList<>(); //请求内容 名称 列表值
	private final List<String> INcomments = new ArrayList<>(); //请求内容 注释 列表值
	private final List<String> INdomainTypes = new ArrayList<>(); //请求内容 类型 列表值
	private final List<String> OUTdomains = new ArrayList<>(); //响应内容 名称 列表值
	private final List<String> OUTcomments = new ArrayList<>(); //响应内容 注释 列表值
	private final List<String> OUTdomainTypes = new ArrayList<>(); //响应内容 类型 列表值
	static final String service_method = "\n[服务接口注释和主体，该说明不用复制]\n"
			+ "\t/**\n"
			+ "\t* %s\t%s%s\n" //serviceCode[0], serviceCode[1], 参数注释
			+ "\t* @return\n"
			+ "\t* \t\t\t返回 {@link Recv} 对象\n"
			+ "\t* \t\t\t获取响应信息：\n"
			+ "\t* <blockquote>\n"
			+ "\t* \t\t\t{@link Recv#getResponseCode()}\t:\t响应码<br>\n"
			+ "\t* \t\t\t{@link Recv#getResponseRemark()}\t:\t响应描述<br>%s\n" //返回注释
			+ "\t* </blockquote>\n"
			+ "\t*/\n"
			+ "\tpublic Recv serv%s(%s) {\n" //serviceCode[0],参数列表
			+ "\t\ttry {\n"
			+ "\t\t\tint ret = 0;\n"
			+ "\t\t\tRecv recv = new Recv();\n"
			+ "\t\t\tUnionAPI api = new UnionAPI();\n"
			+ "\t\t\t/*\n"
			+ "\t\t\t* userInfo、sysID、appID可供用户自定\n"
			+ "\t\t\t* userInfo: 不指定则由API自动生成；\n"
			+ "\t\t\t* sysID、appID: 不指定则采用配置文件中的设定\n"
			+ "\t\t\t*/\n"
			+ "\t\t\tString userInfo = \"\";\n"
			+ "\t\t\tString sysID = \"\";\n"
			+ "\t\t\tString appID = \"\";\n"
			+ "\t\t\tif((ret=api.start(\"%s\", userInfo, sysID, appID)) != 0) {\n" //serviceCode[0],
			+ "\t\t\t\trecv.setResponseCode(ret);\n"
			+ "\t\t\t\treturn recv;\n"
			+ "\t\t\t}%s\n" //设置参数
			+ "\t\t\tret = api.send();\n"
			+ "\t\t\trecv.setResponseCode(ret);\n"
			+ "\t\t\tif(ret!=0) {\n"
			+ "\t\t\t\trecv.setResponseRemark(api.getResponseRemark());\n"
			+ "\t\t\t\treturn recv;\n"
			+ "\t\t\t}%s\n" //获取返回结果
			+ "\t\t\tapi.end();\n"
			+ "\t\t\treturn recv;\n"
			+ "\t\t} catch (Exception e) {\n"
			+ "\t\t\treturn Recv.failed(e);\n"
			+ "\t\t}\n"
			+ "\t}\n\n";
	static final String comments_parameter = "\n\t* @param %s\t%s"; //当作一个整体，不用分开
	static final String comments_return = "\n\t* \t\t\t{@link Recv#get%s()}\t:\t%s<br>"; //name getFirstUpper; comment, 需要有<br>
	/**
	 * Every parameter ends with ", ", and parameterListGenerateCode cuts the last one off.
	 */
	static final String parameter_list = "%s %s, "; //type name, 有空格
	static final String set_body_String = "\n\t\t\tif((ret =api.setString(\"%s\", %s)) != 0) {\n\t\t\t\trecv.setResponseCode(ret);\n\t\t\t\treturn recv;\n\t\t\t}"; //name name
	static final String set_body_Integer = "\n\t\t\tif((ret =api.setInteger(\"%s\", %s)) != 0) {\n\t\t\t\trecv.setResponseCode(ret);\n\t\t\t\treturn recv;\n\t\t\t}"; //name name
	/**
	 * The name fills all three slots (field key, argument and argument length), so the generated
	 * call passes the array's own length.
	 */
	static final String set_body_byte = "\n\t\t\tif((ret =api.setByte(\"%s\", %s, %s.length)) != 0) {\n\t\t\t\trecv.setResponseCode(ret);\n\t\t\t\treturn recv;\n\t\t\t}"; //name, name, name, 需要整体
	static final String set_return_String = "\n\t\t\trecv.set%s(api.getString(\"%s\", \"\"));"; //name name
	static final String set_return_Integer = "\n\t\t\trecv.set%s(api.getInteger(\"%s\"));"; //name name
	static final String set_return_byte = "\n\t\t\trecv.set%s(api.getByte(\"%s\"));"; //name name
	
	static final String junit_for_service = "\n[服务接口单元测试部分，该说明不用复制]\n"
			+ "\t@Test\n"
			+ "\tpublic void testServ%s() {%s\n" //serviceCode[0], initParam
			+ "\t\t%s\n" //invoke method
			+ "\t\tif(recv != null) {\n"
			+ "\t\t\tif(recv.getResponseCode() == 0) {\n"
			+ "\t\t\t\t%s\n" //returnMethod
			+ "\t\t\t} else {\n"
			+ "\t\t\t\tSystem.out.println(\"响应码 \" + recv.getResponseCode());\n"
			+ "\t\t\t\tSystem.out.println(\"响应描述 \" + recv.getResponseRemark());\n"
			+ "\t\t\t}\n"
			+ "\t\t} else {\n"
			+ "\t\t\tSystem.out.println(\"服务异常\");\n"
			+ "\t\t}\n"
			+ "\t}";
	static final String junit_init_param_String = "\n\t\tString %s = \"\";"; //name, 需要整体
	static final String junit_init_param_Integer = "\n\t\tint %s = 0;"; //name, 需要整体
	/**
	 * The generated line refers to default_charset, which junit_default_charset declares; the test
	 * class needs that declaration for the line to compile.
	 */
	static final String junit_init_param_byte = "\n\t\tbyte[] %s = \"\".getBytes(default_charset);"; //name value需要整体
	static final String junit_default_charset = "final static Charset default_charset = Charset.forName(\"GBK\");";
	static final String junit_invoke_method = "Recv recv = %s.serv%s(%s);"; //接口名，方法名
	static final String junit_return_method = "System.out.println(\"%s:: \" + recv.get%s());"; //name getFirstUpper
	
	public ServiceGenerator(String[] serviceCode) {
		this.serviceCode = serviceCode;
	}
	
	public String commentsParameterGenerateCode() {
		StringBuffer commentsParameter = new StringBuffer();
		// Names and comments pair by index, so a name without a comment gets no @param line.
		for (int i=0; i<INdomains.size() && i<INcomments.size(); i++) {
			commentsParameter.append(String.format(comments_parameter, INdomains.get(i), INcomments.get(i)));
		}
		return commentsParameter.toString();
	}
	
	public String commentsReturnGenerateCode() {
		StringBuffer commentsReturn = new StringBuffer();
		for (int i=0; i<OUTdomains.size() && i<OUTcomments.size(); i++) {
			// Only the first character is upper-cased, so cardNo becomes CardNo and the line links
			// Recv#getCardNo(). An empty name makes substring(0, 1) throw.
			commentsReturn.append(String.format(comments_return, OUTdomains.get(i).substring(0, 1).toUpperCase(Locale.ROOT)+OUTdomains.get(i).substring(1, OUTdomains.get(i).length()), OUTcomments.get(i)));
		}
		return commentsReturn.toString();
	}
	
	public String parameterListGenerateCode() {
		StringBuffer parameterList = new StringBuffer();
		// Each type string is copied verbatim, so any type text reaches the signature even though
		// only three types get set calls.
		for (int i=0; i<INdomainTypes.size() && i<INdomains.size(); i++) {
			parameterList.append(String.format(parameter_list, INdomainTypes.get(i), INdomains.get(i)));
		}
		// 去掉末尾多余的 ", "
		if (parameterList.length() >= 2) {
			parameterList.delete(parameterList.length()-2, parameterList.length());
		}
		return parameterList.toString();
	}
	
	public String setBodyGenerateCode() {
		StringBuffer setBody = new StringBuffer();
		for (int i=0; i<INdomainTypes.size() && i<INdomains.size(); i++) {
			String string = "";
			// Only the exact strings String, int and byte[] match. Any other type leaves the empty
			// string, so that field appears in the signature but is never passed to the api.
			if ("String".equals(INdomainTypes.get(i))) {
				string = String.format(set_body_String, INdomains.get(i), INdomains.get(i));
			} else if ("int".equals(INdomainTypes.get(i))) {
				string = String.format(set_body_Integer, INdomains.get(i), INdomains.get(i));
			} else if ("byte[]".equals(INdomainTypes.get(i))) {
				string = String.format(set_body_byte, INdomains.get(i), INdomains.get(i), INdomains.get(i));
			}
			setBody.append(string);
		}
		return setBody.toString();
	}

	public String setReturnGenerateCode() {
		StringBuffer setReturn = new StringBuffer();
		for (int i=0; i<OUTdomainTypes.size() && i<OUTdomains.size(); i++) {
			String string = "";
			if ("String".equals(OUTdomainTypes.get(i))) {
				// The Recv setter uses the capitalised name, while the api key uses the raw name;
				// getString is given "" as its default.
				string = String.format(set_return_String, OUTdomains.get(i).substring(0, 1).toUpperCase(Locale.ROOT)+OUTdomains.get(i).substring(1, OUTdomains.get(i).length()), OUTdomains.get(i));
			} else if ("int".equals(OUTdomainTypes.get(i))) {
				string = String.format(set_return_Integer, OUTdomains.get(i).substring(0, 1).toUpperCase(Locale.ROOT)+OUTdomains.get(i).substring(1, OUTdomains.get(i).length()), OUTdomains.get(i));
			} else if ("byte[]".equals(OUTdomainTypes.get(i))) {
				string = String.format(set_return_byte, OUTdomains.get(i).substring(0, 1).toUpperCase(Locale.ROOT)+OUTdomains.get(i).substring(1, OUTdomains.get(i).length()), OUTdomains.get(i));
			}
			setReturn.append(string);
		}
		return setReturn.toString();
	}
	
	/**
	 * All parts are built first, and the argument order below must follow the slot order of
	 * service_method.
	 */
	public String serviceGenerateCode() {
		String commentsParameter = commentsParameterGenerateCode();//注释
		String commentsReturn = commentsReturnGenerateCode();//注释返回
		String parameterList = parameterListGenerateCode();//参数列表
		String setBody = setBodyGenerateCode();//设置参数
		String setReturn = setReturnGenerateCode();//返回
		return String.format(service_method, 
				serviceCode[0],//接口名
				serviceCode[1],//方法名
				commentsParameter,//注释
				commentsReturn,//注释返回
				serviceCode[0],//接口名
				parameterList,//参数列表
				serviceCode[0],//接口名
				setBody,//设置参数
				setReturn);//返回
	}
	
	/**
	 * The generated accessors keep values in maps named strings, integers and bytes, keyed by the
	 * raw field name, so the class that receives this text must declare those maps. Unmatched
	 * types add nothing after the header line.
	 */
	public String returnMethodGenerateCode() {
		StringBuffer returnMethod = new StringBuffer();
		String instructions = "\n[服务接口获取返回值方法部分，该说明不用复制]\n";
		returnMethod.append(instructions);
		for (int i=0; i<OUTdomainTypes.size() && i<OUTdomains.size(); i++) {
			String string = "";
			if ("String".equals(OUTdomainTypes.get(i))) {
				string = CodeGenerator.generateCode("\tpublic String get%s() {\n" + 
						"\t\treturn strings.get(\"%s\");\n" + 
						"\t}\n" + 
						"\n" + 
						"\tpublic void set%s(String %s) {\n" + 
						"\t\tstrings.put(\"%s\", %s);\n" + 
						"\t}\n", OUTdomains.get(i));
			} else if ("int".equals(OUTdomainTypes.get(i))) {
				string = CodeGenerator.generateCode("\tpublic Integer get%s() {\n" + 
						"\t\treturn integers.get(\"%s\");\n" + 
						"\t}\n" + 
						"\n" + 
						"\tpublic void set%s(Integer %s) {\n" + 
						"\t\tintegers.put(\"%s\", %s);\n" + 
						"\t}\n", OUTdomains.get(i));
			} else if ("byte[]".equals(OUTdomainTypes.get(i))) {
				string = CodeGenerator.generateCode("\tpublic byte[] get%s() {\n" + 
						"\t\treturn bytes.get(\"%s\");\n" + 
						"\t}\n" + 
						"\n" + 
						"\tpublic void set%s(byte[] %s) {\n" + 
						"\t\tbytes.put(\"%s\", %s);\n" + 
						"\t}\n", OUTdomains.get(i));
			}
			returnMethod.append(string);
		}
		return returnMethod.toString();
	}

	public String junitInitParamGenerateCode() {
		StringBuffer junitInitParam = new StringBuffer();
		for (int i=0; i<INdomainTypes.size() && i<INdomains.size(); i++) {
			String string = "";
			if ("String".equals(INdomainTypes.get(i))) {
				string = String.format(junit_init_param_String, INdomains.get(i));
			} else if ("int".equals(INdomainTypes.get(i))) {
				string = String.format(junit_init_param_Integer, INdomains.get(i));
			} else if ("byte[]".equals(INdomainTypes.get(i))) {
				string = String.format(junit_init_param_byte, INdomains.get(i));
			}
			junitInitParam.append(string);
		}
		return junitInitParam.toString();
	}

	public String junitInvokeMethodGenerateCode() {
		String serviceType = "";
		List<String> paramList = new ArrayList<>();
		// Only the first character of the code picks the instance name. A letter other than E, K,
		// D, T or U leaves the name empty, which produces a call starting with ".serv", and an
		// empty code throws.
		if ("E".equals(serviceCode[0].substring(0, 1))) {
			serviceType = "cssp";
		} else if ("K".equals(serviceCode[0].substring(0, 1))) {
			serviceType = "kms";
		} else if ("D".equals(serviceCode[0].substring(0, 1))) {
			serviceType = "otps";
		} else if ("T".equals(serviceCode[0].substring(0, 1))) {
			serviceType = "tkms";
		} else if ("U".equals(serviceCode[0].substring(0, 1))) {
			serviceType = "uas";
		}
		// Every input name is used whatever its type, whereas the test declarations cover only the
		// three known types.
		for (int i=0; i < INdomains.size(); i++) {
			paramList.add(INdomains.get(i));
		}
		// List.toString gives "[a, b]", and stripping the first and last characters leaves "a, b";
		// an empty list "[]" becomes an empty argument list.
		String paramListResult = paramList.toString();
		return String.format(junit_invoke_method, serviceType, serviceCode[0], paramListResult.substring(1, paramListResult.length()-1));
	}

	public String junitReturnMethodGenerateCode() {
		StringBuffer junitReturnMethod = new StringBuffer();
		// Names alone are walked, so every output gets a print line, even one whose type is
		// unknown and has no accessor.
		for (int i=0; i<OUTdomains.size(); i++) {
			junitReturnMethod.append(String.format(junit_return_method, OUTdomains.get(i), 
					OUTdomains.get(i).substring(0, 1).toUpperCase(Locale.ROOT)+OUTdomains.get(i).substring(1, OUTdomains.get(i).length())));
		}
		return junitReturnMethod.toString();
	}

	public String junitTotalGenerateCode() {
		String junitInitParamString = junitInitParamGenerateCode();
		String junitInvokeMethodString = junitInvokeMethodGenerateCode();
		String junitReturnMethodString = junitReturnMethodGenerateCode();
		return String.format(junit_for_service, serviceCode[0], junitInitParamString, 
				junitInvokeMethodString, junitReturnMethodString);
	}
	public void setInput(String... strings) {
		// The strings are read as type, name, comment triples, and the i+2 < length test drops a
		// trailing incomplete group: seven strings give two fields and the seventh is ignored.
		for (int i=0; i+2<strings.length; i+=3) {
			INdomainTypes.add(strings[i]);
			INdomains.add(strings[i+1]);
			INcomments.add(strings[i+2]);
		}
	}
	
	public void setOutput(String... strings) {
		for (int i=0; i+2<strings.length; i += 3) {
			OUTdomainTypes.add(strings[i]);
			OUTdomains.add(strings[i+1]);
			OUTcomments.add(strings[i+2]);
		}
	}
	
	public void setData(String[] input, String[] output) {
		setInput(input);
		setOutput(output);
	}
	
	public String getGeneratorCode(String[] inputs, String[] outputs) {
		StringBuffer serviceBuffer = new StringBuffer();
		// The fields are appended first because every generator reads the lists.
		setData(inputs, outputs);
		String service = serviceGenerateCode();
		String returnMethod = returnMethodGenerateCode();
		String junitTest = junitTotalGenerateCode();
		serviceBuffer.append(service);
		serviceBuffer.append(returnMethod);
		serviceBuffer.append(junitTest);
		return serviceBuffer.toString();
	}
}
